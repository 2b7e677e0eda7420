package com.zalvolix.jukia.lovergreeting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.allen.library.SuperTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, not a test: Robolectric is the app's host here, so this does Android's part.
 * It launches the launcher activity that the manifest names (created, started, resumed, visible),
 * creates and starts the service that the app started, and prints what the screen shows, the
 * entries in the notification shade and what the app opened next.
 * Surefire's default run leaves it out; `mvn -q test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
        }

        System.out.println("Screen of " + activity.getLocalClassName() + ":");
        System.out.println("  name: " + ((TextView) activity.findViewById(R.id.wechat_name)).getText());
        System.out.println("  sign: " + ((TextView) activity.findViewById(R.id.wechat_sign)).getText());
        System.out.println("  listening: "
                + (((SuperTextView) activity.findViewById(R.id.start_server_switch)).getSwitchIsChecked() ? "on" : "off"));
        System.out.println("Notification shade:");
        NotificationManager shade = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
        for (StatusBarNotification entry : shade.getActiveNotifications()) {
            Bundle extras = entry.getNotification().extras;
            System.out.println("  #" + entry.getId() + " " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("Opened next: " + (next == null ? "nothing" : next.getAction()));
    }
}
