/*
 * Lets the user set a name and a sign text and turn reminders on or off, storing all three in the
 * private "settings" preferences that WechatListenerService reads on each notification. onCreate
 * fills both fields from stored values, then registers this activity as their text watcher so
 * edits are saved, and wires the switch so its state is saved under isOpenRemind. It then starts
 * RemindService, posts a minimum-importance notification that reopens this activity, and either
 * sends the user to notification-access settings or disables and re-enables the listener
 * component. onResume posts the same notification again.
 */
package com.zalvolix.jukia.lovergreeting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.allen.library.SuperTextView;

import java.util.Set;

/**
 * One TextWatcher instance serves both fields, so afterTextChanged cannot tell which field changed
 * and saves both.
 */
public class MainActivity extends AppCompatActivity implements TextWatcher {

    private EditText wechat_nameEditText;
    private EditText wechat_signEditText;
    /**
     * Same file name and keys as WechatListenerService reads; a mismatch there would make the
     * listener fall back to its defaults.
     */
    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        wechat_nameEditText=findViewById(R.id.wechat_name);
        wechat_signEditText=findViewById(R.id.wechat_sign);
        // The defaults below match the listener's, so before anything is saved the screen shows
        // exactly the name and sign the listener will compare against.
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        Boolean isOpenRemind=settings.getBoolean("isOpenRemind",false);
        String name = settings.getString("wechat_name", "恋人");
        String sign= settings.getString("wechat_sign", "biu~");
        // Text is set before the watchers are added, so filling the fields on start does not
        // trigger a write.
        wechat_nameEditText.setText(name);
        wechat_signEditText.setText(sign);
        //监听输入框内容改变
        wechat_nameEditText.addTextChangedListener(this);
        wechat_signEditText.addTextChangedListener(this);

        final SuperTextView start_server_switch=findViewById(R.id.start_server_switch);
        // The checked state is restored before the change listener is attached, so opening the
        // screen shows no toast and rewrites nothing.
        if (isOpenRemind) start_server_switch.setSwitchIsChecked(true);
        else start_server_switch.setSwitchIsChecked(false);

        start_server_switch.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
                    @Override
                    public void onClickListener(SuperTextView superTextView) {
                        // Flipping the switch here fires the checked-change listener below, which
                        // is the only place the choice is persisted.
                        superTextView.setSwitchIsChecked(!superTextView.getSwitchIsChecked());
                    }
                })
                .setSwitchCheckedChangeListener(new SuperTextView.OnSwitchCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The listener reads isOpenRemind on every notification, so this takes
                        // effect for the next message without restarting anything.
                        if (isChecked){
                            Toast.makeText(MainActivity.this,"聆听已开启，可以不错过恋人信息啦~",Toast.LENGTH_LONG).show();
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("isOpenRemind",true);
                            editor.apply();
                        }else{
                            Toast.makeText(MainActivity.this,"聆听已关闭，开启后可以不错过恋人信息喔~",Toast.LENGTH_LONG).show();
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("isOpenRemind",false);
                            editor.apply();
                        }
                    }
                });
        startService(new Intent(this, RemindService.class));
        // Notification id 0 is reused on each call, so calls from onCreate and onResume replace
        // the posted notification instead of adding one.
        sendNotification();
        ensureNotificationListenerRunning();
    }
    /**
     * Uses channel "id", the same channel RemindService creates, and tapping the notification
     * opens this activity.
     */
    private void sendNotification(){
        //用来指定通知被点击时开启的Activity
        Intent it=new Intent(MainActivity.this,MainActivity.class);
        //适配8.0通知的特性
        NotificationChannel mChannel = new NotificationChannel("id", "name", NotificationManager.IMPORTANCE_MIN);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
        //初始化通知设置
        Notification.Builder builder = new Notification.Builder(MainActivity.this,"id");
        //设置通知点击时的Activity
        builder.setContentIntent(PendingIntent.getActivity(MainActivity.this,0,it,0));
        //设置通知ICON，注意需要是资源id，否则无法生成通知
        builder.setSmallIcon(R.mipmap.icon);
        //设置通知栏标题
        builder.setContentTitle("LoverGreeting");
        //设置通知内容
        builder.setContentText("不错过恋人的信息~");
        //生成通知
        notificationManager.notify(0,builder.build());
    }
    @Override
    protected void onResume(){
        super.onResume();
        sendNotification();
    }
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Both keys are rewritten on any edit to either field; apply saves asynchronously.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("wechat_name",wechat_nameEditText.getText().toString());
        editor.putString("wechat_sign",wechat_signEditText.getText().toString());
        editor.apply();
    }

    public void openNotificationListenSettings() {
        try {
            // This action string is the value of Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS;
            // if no activity handles it, the exception is only logged.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void ensureNotificationListenerRunning() {
        // Without notification access the listener receives nothing, so the user is sent to grant
        // it; with access, the component is toggled instead.
        if (!isNotificationListenerEnabled(getBaseContext())) {
            Toast.makeText(MainActivity.this, "点击打开【微信来信人贴心提醒】就可以接收到关注的人的来信贴心提醒喔~", Toast.LENGTH_LONG).show();
            openNotificationListenSettings();
        }else{
            //重启服务
            toggleNotificationListenerService();
        }
    }
    public boolean isNotificationListenerEnabled(Context context) {
        // Holds packages granted notification-listener access, so the check passes for any
        // listener declared in this package.
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(this);
        if (packageNames.contains(context.getPackageName())) {
            return true;
        }
        return false;
    }
    private void disableNotificationListenerService() {
        PackageManager pm = getPackageManager();
        ComponentName cn = new ComponentName(this,WechatListenerService.class);
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private void enableNotificationListenerService() {
        ComponentName cn = new ComponentName(this,WechatListenerService.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
    /**
     * Disabling and then re-enabling the listener component, with DONT_KILL_APP keeping this
     * process alive, makes the system drop and rebind the listener, which runs onListenerConnected
     * again; enabling last leaves the component on.
     */
    private void toggleNotificationListenerService() {
        ComponentName cn = new ComponentName(this,WechatListenerService.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
