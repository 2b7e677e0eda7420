/*
 * Drives WechatListenerService by hand and checks its sounds and the music-stream volume. Before
 * each test, the setup turns listening on in "settings", creates the service, calls
 * onListenerConnected and takes the service's SoundPool by reflection. Each test marks the sounds
 * loaded, posts fake notifications carrying a title and text, and advances the main looper to run
 * the service's timed volume steps. It then counts SoundPool playbacks and reads the volume.
 */
package com.zalvolix.jukia.lovergreeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Does Android's part: binds the listener, loads its sounds and posts WeChat notifications. */
@RunWith(RobolectricTestRunner.class)
public class WechatListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private WechatListenerService service;
    private ShadowSoundPool pool;

    @Before
    public void connect() {
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        // Listening is turned on before the service exists. The last test shows that with the flag
        // false, posts play nothing.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("isOpenRemind", true).apply();
        service = Robolectric.buildService(WechatListenerService.class).create().get();
        // buildService does not connect the listener, so the test does. The service loads its
        // sounds then, and posts before loading play nothing.
        service.onListenerConnected();
        // Reads the private field by its name, so renaming mySoundPool breaks every test here.
        pool = shadowOf((SoundPool) ReflectionHelpers.getField(service, "mySoundPool"));
    }

    private void loadSounds() {
        // Reports each sound as loaded successfully. Until then, matching posts are ignored, as
        // the first test shows.
        pool.notifyResourceLoaded(R.raw.remind, true);
        pool.notifyResourceLoaded(R.raw.alarm, true);
    }

    private void post(String packageName, String title, String text) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putString(Notification.EXTRA_TEXT, text);
        // Only the package, the title and the text matter here. The id is 1, the tag and group key
        // are null, and the uid, pid and post time are 0.
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 0));
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Runs the main-looper tasks that fall due within the given time. idleFor(0) runs only those
     * due now.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void connectingLoadsBothSounds() {
        post("com.tencent.mm", "恋人", "hi");
        assertTrue(pool.getResourcePlaybacks(R.raw.remind).isEmpty());
        loadSounds();
        post("com.tencent.mm", "恋人", "hi");
        post("com.tencent.mm", "恋人", "biu~");
        // After loading, "hi" plays the chime once and "biu~" plays the alarm once.
        assertEquals(1, pool.getResourcePlaybacks(R.raw.remind).size());
        assertEquals(1, pool.getResourcePlaybacks(R.raw.alarm).size());
    }

    @Test
    public void messageFromTheNameChimesOnceAndRaisesALowVolumeFor5Seconds() {
        loadSounds();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // The title " 恋人 " still matches after trimming. The volume goes from 2 to 4 once the
        // looper idles. A second post within 5 seconds adds no chime, and loop 0 means the chime
        // plays once.
        post("com.tencent.mm", " 恋人 ", "hi");
        idleFor(0);
        assertEquals(4, volume());
        post("com.tencent.mm", "恋人", "again");
        assertEquals(1, pool.getResourcePlaybacks(R.raw.remind).size());
        assertEquals(0, pool.getResourcePlaybacks(R.raw.remind).get(0).loop);

        // After 5 seconds the volume is back at 2, and a new post chimes again, for 2 playbacks.
        idleFor(5);
        assertEquals(2, volume());
        post("com.tencent.mm", "恋人", "later");
        assertEquals(2, pool.getResourcePlaybacks(R.raw.remind).size());
    }

    @Test
    public void messageEndingInTheSignLoopsTheAlarmRaisingTheVolumeUnder70PercentThenSetsItBack() {
        loadSounds();
        // A silent ringer does not stop the alarm. Loop -1 makes SoundPool repeat it until
        // stopped.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        post("com.tencent.mm", "恋人", "Tom: biu~");
        assertEquals(-1, pool.getResourcePlaybacks(R.raw.alarm).get(0).loop);
        idleFor(0);
        // The volume steps from 9 to 10 at once and to 11 three seconds later, then holds at 11.
        assertEquals(10, volume());
        idleFor(3);
        assertEquals(11, volume());
        idleFor(3);
        assertEquals(11, volume());

        // By 66 seconds the volume is back at 9 and the alarm can start again.
        idleFor(60);
        assertEquals(9, volume());
        post("com.tencent.mm", "恋人", "biu~");
        assertEquals(2, pool.getResourcePlaybacks(R.raw.alarm).size());
    }

    @Test
    public void removingANotificationStopsTheAlarmAndSetsTheVolumeBack() {
        loadSounds();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Removal with no alarm playing leaves the volume alone.
        service.onNotificationRemoved(null);
        assertEquals("no alarm, no change", 5, volume());
        post("com.tencent.mm", "恋人", "biu~");
        idleFor(6);
        // Steps at 0, 3 and 6 seconds take the volume from 5 to 8. Removal puts it back to 5 and
        // ends the stepping, and a later post starts the alarm again.
        assertEquals(8, volume());
        service.onNotificationRemoved(null);
        assertEquals(5, volume());
        idleFor(3);
        assertEquals(5, volume());
        post("com.tencent.mm", "恋人", "biu~");
        assertEquals(2, pool.getResourcePlaybacks(R.raw.alarm).size());
    }

    @Test
    public void postsThatDoNothing() {
        loadSounds();
        post("com.tencent.mm", "恋人", "biu~");
        post("com.tencent.mm", "恋人", "hi");
        // A chime is not played while the alarm sounds.
        assertTrue("no chime while the alarm sounds", pool.getResourcePlaybacks(R.raw.remind).isEmpty());
        service.onNotificationRemoved(null);

        // The post from another package, the non-matching title, the vibrate ringer and the
        // disabled flag each play nothing. Only the first alarm is counted.
        post("com.example", "恋人", "hi");
        post("com.tencent.mm", "Tom", "hi");
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        post("com.tencent.mm", "恋人", "hi");
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("isOpenRemind", false).apply();
        post("com.tencent.mm", "恋人", "hi");
        post("com.tencent.mm", "恋人", "biu~");
        assertTrue(pool.getResourcePlaybacks(R.raw.remind).isEmpty());
        assertEquals(1, pool.getResourcePlaybacks(R.raw.alarm).size());
    }
}
