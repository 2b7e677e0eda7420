/*
 * Keeps a foreground notification up: each start command builds a minimum-importance notification
 * on channel "id" that opens MainActivity, hands it to startForeground, and returns START_STICKY
 * so the system recreates the service if it is killed.
 */
package com.zalvolix.jukia.lovergreeting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class RemindService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means the service can only be started, as MainActivity does.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent it=new Intent(this,MainActivity.class);
        NotificationChannel mChannel = new NotificationChannel("id", "name", NotificationManager.IMPORTANCE_MIN);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
        Notification.Builder builder = new Notification.Builder(this,"id");
        builder.setContentIntent(PendingIntent.getActivity(this,0,it,0));
        builder.setSmallIcon(R.mipmap.icon);
        builder.setContentTitle("LoverGreeting");
        builder.setContentText("不错过恋人的信息~");
        // startForeground needs a non-zero id; the resource value serves as one and differs from
        // MainActivity's 0, so the two notifications don't replace each other.
        startForeground(R.mipmap.ic_launcher,builder.build());
        return START_STICKY;
    }
}
