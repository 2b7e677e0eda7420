/*
 * Checks MainActivity as Robolectric runs it, one test per behavior: the saved name, sign and
 * listening flag, the toasts, the notification entry, the notification-access prompt and the start
 * of RemindService. Every test builds the activity through setup(), which takes it through create,
 * start, resume and visible. Each test then reads what the activity left behind through
 * Robolectric shadows, such as the "settings" preferences, the shade and the queues of started
 * activities and services.
 */
package com.zalvolix.jukia.lovergreeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;

import com.allen.library.SuperTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same "settings" file the activity writes. The first test expects it to be empty,
     * so it relies on Robolectric giving each test a fresh application.
     */
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    /**
     * The cast fails with ClassCastException if the id names a view that is not an EditText.
     */
    private static String text(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static SuperTextView listenSwitch(MainActivity activity) {
        return activity.findViewById(R.id.start_server_switch);
    }

    @Test
    public void opensWithDefaultsAndWritesNothing_thenShowsSavedSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("恋人", text(activity, R.id.wechat_name));
        assertEquals("biu~", text(activity, R.id.wechat_sign));
        assertFalse(listenSwitch(activity).getSwitchIsChecked());
        // The defaults are only shown and never stored at startup, which is why the edit test
        // below finds both keys written only after an edit.
        assertTrue(settings.getAll().isEmpty());

        settings.edit().putString("wechat_name", "Tom").putString("wechat_sign", "go").putBoolean("isOpenRemind", true).apply();
        // A second activity built after the write reads the stored values in onCreate, so the
        // screen shows them and the row is checked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Tom", text(activity, R.id.wechat_name));
        assertEquals("go", text(activity, R.id.wechat_sign));
        assertTrue(listenSwitch(activity).getSwitchIsChecked());
    }

    @Test
    public void editingOneFieldSavesBoth() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.wechat_name)).setText("Tom");
        // The save happens inside setText itself, with no idle or lifecycle step between. The
        // untouched sign is stored too, with its shown default "biu~".
        assertEquals("Tom", settings.getString("wechat_name", null));
        assertEquals("biu~", settings.getString("wechat_sign", null));
    }

    @Test
    public void tappingTheRowFlipsListeningAndSavesIt() {
        SuperTextView row = listenSwitch(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The row starts unchecked, so one click turns listening on and a second click turns it
        // off again, each time saving the flag and showing its own toast.
        row.performClick();
        assertTrue(row.getSwitchIsChecked());
        assertTrue(settings.getBoolean("isOpenRemind", false));
        assertEquals("聆听已开启，可以不错过恋人信息啦~", ShadowToast.getTextOfLatestToast());

        row.performClick();
        assertFalse(row.getSwitchIsChecked());
        assertFalse(settings.getBoolean("isOpenRemind", true));
        assertEquals("聆听已关闭，开启后可以不错过恋人信息喔~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shadeEntryReopensTheScreenAndIsPostedAgainOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up entry id 0 with no tag; if the activity posted nothing, this gives null and the
        // next line throws.
        Notification entry = shadowOf(manager).getNotification(0);
        assertEquals("id", entry.getChannelId());
        assertEquals("LoverGreeting", entry.extras.getString(Notification.EXTRA_TITLE));
        // The content intent is a PendingIntent, so tapping the entry reopens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(entry.contentIntent).getSavedIntent().getComponent().getClassName());

        // The shade is emptied first, so a count of 1 after pause and resume proves onResume posts
        // the entry again.
        manager.cancelAll();
        controller.pause().resume();
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void notificationAccessIsAskedForWhenMissingAndTheListenerRebindsWhenGranted() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // With no listener in enabled_notification_listeners, startup shows this toast and opens
        // the listener settings screen. getNextStartedActivity takes that intent off the queue.
        assertEquals("点击打开【微信来信人贴心提醒】就可以接收到关注的人的来信贴心提醒喔~", ShadowToast.getTextOfLatestToast());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());

        ComponentName listener = new ComponentName(app, WechatListenerService.class);
        // Lists the flattened listener component in the secure setting so the next launch sees
        // notification access as granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        PackageManager pm = app.getPackageManager();
        // The component is disabled first so that the ENABLED check afterwards proves the launch
        // turned it back on. ShadowToast.reset clears the first launch's toast, so the null checks
        // cover only the second launch.
        pm.setComponentEnabledSetting(listener, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(listener));
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchStartsRemindServiceInTheForegroundWithTheAppsEntry() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records a started service without running it, so the test builds one from
        // the recorded intent and delivers a start command with startId 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RemindService.class.getName(), started.getComponent().getClassName());
        RemindService service = Robolectric.buildService(RemindService.class, started).create().startCommand(0, 1).get();
        // The service must still be in the foreground, and its foreground notification carries the
        // app title and this text.
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification entry = shadowOf(service).getLastForegroundNotification();
        assertEquals("LoverGreeting", entry.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("不错过恋人的信息~", entry.extras.getString(Notification.EXTRA_TEXT));
    }
}
