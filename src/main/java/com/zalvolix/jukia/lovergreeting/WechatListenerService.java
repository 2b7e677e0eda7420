/*
 * Watches posted notifications and, when reminders are on and a notification from one fixed
 * package has a title equal to the stored name, plays a sound: one chime if the last
 * colon-separated part of its text differs from the stored sign, a looping alarm if it matches.
 * onListenerConnected builds the SoundPool, loads both samples and creates both timers, so the
 * play methods rely on it having run. The alarm raises STREAM_MUSIC step by step toward 70% of
 * maximum and ends after sixty seconds or on any notification removal, restoring the saved volume.
 * isRemind and isAlarm keep sounds from overlapping.
 */
package com.zalvolix.jukia.lovergreeting;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.SparseArray;

public class WechatListenerService extends NotificationListenerService {
    private AudioManager myAudioManager;
    private CountDownTimer adjustAlarmVolumeTimer;
    private CountDownTimer adjustRemindVolumeTimer;
    /**
     * Volume to restore afterwards; written by playAlarm when no chime is active and by the chime
     * timer's tick.
     */
    private int recordOriginVolume;
    /**
     * Stream id returned by the looping play call; stopAlarm and the alarm timer's finish pass it
     * to stop.
     */
    private int recordStopID=2;
    private int maxVolume;
    private Boolean isRemind=false;
    private Boolean isAlarm=false;
    /**
     * Set by the load listener; the play methods return early until their sample is loaded.
     */
    private Boolean remindSoundIsLoad=false;
    private Boolean alarmSoundIsLoad=false;

    public static final int Remind_Index=1;
    public static final int Alarm_Index=2;
    //音效池以及音效ID
    private SoundPool mySoundPool;
    private SparseArray<Integer> mySoundID;

    public void playRemind(){
        // No chime starts while a chime or the alarm is active; isRemind is cleared by the chime
        // timer's finish or by playAlarm.
        if(isRemind|isAlarm)return;
        if(remindSoundIsLoad==false)return;
        isRemind=true;
        // The chime timer saves the current volume, lifts it if too low, and restores it when it
        // finishes after five seconds.
        adjustRemindVolumeTimer.start();
        //播放提鸣一声
        mySoundPool.play(mySoundID.get(Remind_Index),1,1,0,0,1);
    }
    public void stopRemind(){
        isRemind=false;
    }
    public void playAlarm(){
        if(isAlarm)return;
        if(alarmSoundIsLoad==false)return;
        isAlarm=true;
        //定时器
        adjustAlarmVolumeTimer.start();
        //播放呼噜噜
        recordStopID=mySoundPool.play(mySoundID.get(Alarm_Index),1,1,0,-1,1);
        // A chime still active has saved the volume from before it; its timer must not set it back
        // mid-alarm.
        adjustRemindVolumeTimer.cancel();
        // Example with max 15 and volume 2: the chime lifted it to 4, so saving now would later
        // restore 4 instead of 2.
        if(isRemind==false)recordOriginVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        stopRemind();
    }
    public void stopAlarm(){
        // Without this guard, removing an unrelated notification while no alarm plays would reset
        // the volume.
        if(isAlarm==false)return;
        isAlarm=false;
        //关闭定时器
        adjustAlarmVolumeTimer.cancel();
        //停止播放长音
        mySoundPool.stop(recordStopID);
        //恢复音量
        myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, recordOriginVolume,
                AudioManager.FLAG_PLAY_SOUND);
    }
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Preferences are read on each notification, so switch and field changes apply to the very
        // next one.
        SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        Boolean isOpenRemind=sharedPref.getBoolean("isOpenRemind",false);
        if(isOpenRemind==false)return;
        if (!"com.tencent.mm".equals(sbn.getPackageName())) return;
        String wechat_name=sharedPref.getString("wechat_name","恋人");
        String wechat_sign=sharedPref.getString("wechat_sign","biu~");

        Notification noti = sbn.getNotification();
        if (noti == null) { return; }
        Bundle extras = noti.extras;
        if (extras != null) {
            String title = extras.getString(Notification.EXTRA_TITLE, "");
            // The title must equal the stored name exactly after trimming; other senders are
            // ignored.
            if(!title.trim().equals(wechat_name))return;
            String content = extras.getString(Notification.EXTRA_TEXT, "");
            // For "Name: biu~" the parts are "Name" and " biu~", and the last part trimmed is
            // compared with the sign; text without a colon is compared whole, and empty text
            // yields one empty part.
            String[] postResult = content.split(":");
            if(!postResult[postResult.length-1].trim().equals(wechat_sign)){
                // The chime is skipped in silent or vibrate mode, while a matching sign sounds the
                // alarm whatever the ringer mode.
                if(myAudioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) {
                    playRemind();
                }
            }else{
                playAlarm();
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Any removed notification stops the alarm, not only the one that started it.
        stopAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the pool frees its loaded samples and streams.
        if(mySoundPool!=null)mySoundPool.release();
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        // Everything is rebuilt on each connect, so a reconnect after the component toggle starts
        // with no sound playing and no samples loaded; the previous pool is released.
        isAlarm=false;
        isRemind=false;
        remindSoundIsLoad=false;
        alarmSoundIsLoad=false;
        if(mySoundPool!=null)mySoundPool.release();
        SoundPool.Builder builder = new SoundPool.Builder();
        // The legacy STREAM_MUSIC type ties playback to the music volume, which is the stream the
        // timers read and change.
        builder.setMaxStreams(3);
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setAudioAttributes(attrBuilder.build());
        mySoundPool = builder.build();
        //音效加载监听器
        mySoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Each flag opens the matching play method once its sample has finished loading.
                if(sampleId==Remind_Index)remindSoundIsLoad=true;
                if(sampleId==Alarm_Index)alarmSoundIsLoad=true;
            }
        });
        mySoundID=new SparseArray<>();
        //加载音效
        mySoundID.put(Remind_Index,mySoundPool.load(this, R.raw.remind,1));
        mySoundID.put(Alarm_Index,mySoundPool.load(this, R.raw.alarm,1));
        myAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        //每三秒调整音量，持续60秒
        adjustAlarmVolumeTimer=new CountDownTimer(60000,3000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int volume = myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // With max 15 the limit is 10.5, so the volume rises one step per tick until it
                // reaches 11.
                if(volume<myAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*0.7)
                    myAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_PLAY_SOUND);
            }

            @Override
            public void onFinish() {
                // Ending the alarm after sixty seconds mirrors stopAlarm, but the timer needs no
                // cancel because it has already finished.
                isAlarm=false;
                mySoundPool.stop(recordStopID);
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, recordOriginVolume,
                        AudioManager.FLAG_PLAY_SOUND);
            }
        };
        //提醒时调高过低的音量，5秒后恢复
        adjustRemindVolumeTimer=new CountDownTimer(5000,5000) {
            @Override
            public void onTick(long millisUntilFinished) {
                recordOriginVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume=myAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // With max 15 the limit is 3.0; volume 2 is set to (int) 4.5 = 4, while volume 3
                // is left alone.
                if(recordOriginVolume<maxVolume*0.2)
                    myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(maxVolume*0.3),
                    AudioManager.FLAG_PLAY_SOUND);
            }

            @Override
            public void onFinish() {
                // Clearing isRemind first lets the next chime play once the volume is restored.
                stopRemind();
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, recordOriginVolume,
                        AudioManager.FLAG_PLAY_SOUND);
            }
        };
    }
}
