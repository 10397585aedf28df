/*
 * Shows a full-screen alarm over the lock screen when a bus is due, and keeps it ringing until the
 * user dismisses it. In onCreate it reads the selected bus, station and departure minute from
 * AppState and fills the route views. It then starts a looping alarm sound and a repeating
 * vibration. Dragging the seek bar to 80 or more stops the sound and finishes the activity, and so
 * do Back and leaving the app. The wake lock created in onCreate is acquired in onStart, and
 * onDestroy releases it together with the player and the vibrator.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valbetor.busschedule.ScheduleStorage.RouteRecord;

import java.io.IOException;

/**
 * Registers itself as the seek bar's change listener and as the root layout's click listener in
 * onCreate.
 */
public class AlarmActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
    Button button;
    SeekBar seekBar;
    TextView textView;
    RelativeLayout layout;
    /**
     * Created in playAlarm even when the alarm volume is zero; in that case it is never started.
     */
    private MediaPlayer mediaPlayer;
    PowerManager.WakeLock wakeLock;
    private String wakeLockTag = "AlarmActivity";
    /**
     * Assigned only in startVibration; stopVibration checks for null in case onCreate failed
     * before that point.
     */
    Vibrator vibrator;

    /**
     * Must run after setContentView, since findViewById searches the inflated layout; it also puts
     * the hint back to its default text.
     */
    private void initViews()
    {
        this.seekBar = findViewById(ViewIds.alarmSeekBar);
        this.textView = findViewById(ViewIds.alarmHintText);
        this.button = findViewById(ViewIds.alarmButton);
        this.layout = findViewById(ViewIds.alarmLayout);
        this.textView.setText(StringIds.alarmHintDefault);
    }

    private void stopVibration()
    {
        if (this.vibrator != null)
            this.vibrator.cancel();
    }

    /**
     * The pattern gives alternating off/on times in milliseconds, starting with a 0 ms wait: 100
     * on, 1000 off, 300 on, and so on. Repeat index 0 loops the whole pattern until cancel is
     * called.
     */
    private void startVibration()
    {
    this.vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    if(this.vibrator.hasVibrator()) {
        Log.v("Vibrator Can Vibrate","YES");
        long[] pattern = {0,100, 1000, 300, 200, 100, 500, 200, 100};
        this.vibrator.vibrate(pattern, 0);
    } else Log.v("Vibrator Can Vibrate","NO");
    }

    /**
     * Falls back from the alarm tone to the notification tone and then the ringtone; it can still
     * return null if the device has none of them.
     */
    private Uri getAlarmUri() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        return alert;
    }

    /**
     * Plays only when the alarm stream volume is non-zero, so a muted alarm volume leaves just the
     * vibration. The stream type is set before prepare because the player needs it before it is
     * prepared. On an IOException the player stays unstarted, but onDestroy still releases it.
     */
    private void playAlarm(Context context, Uri alert) {
        this.mediaPlayer = new MediaPlayer();
        try {
            this.mediaPlayer.setDataSource(context, alert);
            AudioManager audioManager = (AudioManager)context.getSystemService(AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.prepare();
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        }
        catch (IOException e) {
            System.out.println("OOPS");
        }
    }

    /**
     * Closes the alarm at once; onDestroy then stops the sound and the vibration.
     */
    public void onBackPressed()
    {
        finish();
    }

    /**
     * A tap anywhere on the layout puts the slider back at zero with its background and hint, and
     * hides the button.
     */
    public void onClick(View view)
    {
        this.seekBar.setVisibility(View.VISIBLE);
        this.seekBar.setProgress(0);
        this.button.setVisibility(View.INVISIBLE);
        this.seekBar.setBackgroundResource(DrawableRes.seekBarBackground);
        this.textView.setVisibility(View.VISIBLE);
        this.textView.setText(StringIds.alarmHintDefault);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Created here but only acquired in onStart. Each start acquires it again, so it is
            // not reference counted: the one release in onDestroy frees it.
            this.wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.wakeLockTag);
            this.wakeLock.setReferenceCounted(false);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // fullscreen, show over the lock screen, dismiss keyguard, keep screen on, turn screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        setContentView(LayoutIds.activityAlarm);

        TextView routeNumberView = findViewById(ViewIds.routeNumberText);
        TextView routeCodeView = findViewById(ViewIds.routeCodeText);
        TextView routeColorView = findViewById(ViewIds.routeColorText);
        TextView routeShortNameView = findViewById(ViewIds.routeShortNameText);
        TextView routeDescriptionView = findViewById(ViewIds.routeDescriptionText);
        TextView timeLeftView = findViewById(ViewIds.timeLeftText);
        try {
            AppState.initialized = false;
            if((AppState.selectedStopId != -1L) && (AppState.selectedBusId != -1L)) {

                // The remaining minutes are shown only when minuteOfDay is below
                // departureTime; otherwise the time view keeps its layout text.
                if(AppState.minuteOfDay < AppState.departureTime )
                {
                    // Example: departureTime 615 and minuteOfDay 540 give a delta of 75, so hh is
                    // 1 and mm is 15 and both are shown; a delta of 9 gives hh 0, so only the
                    // zero-padded minutes are shown.
                    long timeDelta = (AppState.departureTime - AppState.minuteOfDay);
                    int hh = (int)(timeDelta / 60);
                    int mm = (int)(timeDelta % 60);
                    if(hh != 0)
                    {
                        timeLeftView.setText(String.format("%2d\u0447-%02d\u043c\u0438\u043d", hh, mm));
                    }
                    else
                    {
                        timeLeftView.setText(String.format("%02d\u043c\u0438\u043d", mm));
                    }
                }

                // The route comes from selectedBusId, while the event name is looked up by
                // AppState.stationId rather than by selectedStopId.
                RouteRecord routeInfo = AppState.dataStorage.loadRouteRecord(AppState.selectedBusId);
                String route = AppState.cityName;
                String eventName = AppState.dataStorage.getEventName(AppState.stationId);
                // An empty route code falls back to the city name and the name of the chosen bus
                // station.
                if((routeInfo.code != "") && (routeInfo.code.length() != 0)) {
                    routeCodeView.setText(routeInfo.code);
                    routeShortNameView.setText(routeInfo.shortName);
                }
                else
                {
                    routeCodeView.setText(route);
                    routeShortNameView.setText(eventName);
                }
                // Color, description and number are taken from the record whichever branch was
                // used above.
                routeColorView.setText(routeInfo.color);
                routeDescriptionView.setText(routeInfo.description);
                routeNumberView.setText("\u2116" + routeInfo.name);
            }
            // Runs inside the same try as the route lookup, so an exception while loading the
            // route skips the listeners, the sound and the vibration.
            initViews();
            this.seekBar.setOnSeekBarChangeListener(this);
            this.layout.setOnClickListener(this);
            Uri alarmUri = getAlarmUri();
            playAlarm(this, alarmUri);
            startVibration();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void onDestroy()
    {
        if(this.mediaPlayer != null)
            this.mediaPlayer.release();
        stopVibration();
        if(this.wakeLock != null)
            this.wakeLock.release();
        super.onDestroy();
    }

    /**
     * Above 95 the thumb switches to the end drawable; nothing in this class switches it back.
     */
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
    {
        if (progress > 95)
            bar.setThumb(getResources().getDrawable(DrawableRes.seekBarThumbEnd));
    }

    /**
     * The lock is not reference counted, so acquiring it again on each start still holds only one
     * lock.
     */
    protected void onStart()
    {
        super.onStart();
        if(this.wakeLock!=null)
            this.wakeLock.acquire();
    }

    /**
     * Hides the hint while the finger is on the slider; it reappears when the touch ends.
     */
    public void onStartTrackingTouch(SeekBar bar)
    {
        this.textView.setVisibility(View.INVISIBLE);
    }

    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Releasing below 80 snaps back to 0, for example at 79; releasing at 80 or more jumps to 100,
     * stops the sound and finishes.
     */
    public void onStopTrackingTouch(SeekBar bar)
    {
        Log.d("onStopTrackingTouch","onStopTrackingTouch");
        if (bar.getProgress() < 80)
        {
            bar.setProgress(0);
            this.seekBar.setBackgroundResource(DrawableRes.seekBarBackground);
            this.textView.setVisibility(View.VISIBLE);
            this.textView.setText(StringIds.alarmHintDefault);
        }
        else
        {
            bar.setProgress(100);
            this.textView.setVisibility(View.VISIBLE);
            this.textView.setText(StringIds.alarmHintDone);
            this.seekBar.setVisibility(View.INVISIBLE);
            this.button.setVisibility(View.VISIBLE);
            this.mediaPlayer.stop();

            finish();
        }
    }

    /**
     * Fires when the user leaves for another app, for example with Home, so the alarm does not
     * keep ringing in the background.
     */
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        finish();
    }
}
