/*
 * Plays short app sounds and ringtone-style alerts with optional vibration. Asset clips go through
 * playFile, which gives each clip its own MediaPlayer; onPrepared starts it and onCompletion
 * releases it, so clips can overlap. Alerts go through the synchronized play, which keeps one
 * current Ringtone in a shared field and queues any URI requested while it still sounds. stop ends
 * that ringtone and the vibration, then plays the most recently queued URI. Timed variants call
 * stop from a one-shot Timer.
 */
package com.cynorio.notification;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import com.cynorio.App;
import com.cynorio.utils.TimeUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class SoundManager implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Last ringtone started by play; play and stop check it to decide whether an alert is still
     * sounding.
     */
    private Ringtone mRingtone;

    private final Vibrator mVibrator;
    /**
     * URIs requested while a ringtone was playing; stop takes them from the tail, so the newest
     * request is served first.
     */
    private LinkedList<Uri> playingQueue;
    private final App app;

    private Context mContext;

    public SoundManager(Context context) {
        this.playingQueue = new LinkedList<Uri>();
        mContext = context;
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        app = (App)context.getApplicationContext();
    }

    public void playParkingMovingSound() {
        playFile("audio/KeypressStandard.ogg", 0.5f);
    }

    /**
     * The asset descriptor is closed once the player has its data source. prepareAsync returns at
     * once and playback begins in onPrepared. If the asset cannot be opened, the exception is
     * printed and nothing plays.
     */
    private void playFile(String file, float volume) {
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd(file);
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setVolume(volume, volume);
            player.setOnCompletionListener(this);
            player.setOnPreparedListener(this);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void playReconnectingSound() {
        playFile("raw/connect_error", 1.f);
    }

    public void playIcqSound() {
        playFile("audio/icq.mp3", 1.f);
    }

    public void playFailedConnectSound() {
        playFile("audio/CyanAlarm.ogg", 1.f);
    }
    public void playFirstOnParking() {
        playFile("audio/car_horn.mp3", 1.f);
    }

    public void playPersonalOrderSound() {
        play(app.getPreferences().getPersonalOrderSoundUri());
    }

    /**
     * A request made while the current ringtone still sounds is only queued, and no vibration
     * starts for it then. Otherwise the URI replaces mRingtone and plays at once.
     */
    private synchronized void play(Uri uri) {

        if (mRingtone != null && mRingtone.isPlaying()) {
            playingQueue.add(uri);
        } else {
            initRingtone(uri);

            if (mRingtone != null && !mRingtone.isPlaying()) {
                mRingtone.play();
            }
            if (app.getPreferences().isVibrate()) {
                vibrate();
            }
        }
    }

    private void initRingtone(Uri uri) {
        mRingtone = RingtoneManager.getRingtone(mContext, uri);
    }

    private synchronized void vibrate() {
        long[] pattern = getVibratorPattern();
        if (mVibrator != null) {
            // Repeat index 0 makes the pattern loop from its start until stop cancels the
            // vibrator.
            mVibrator.vibrate(pattern, 0);
        }
    }

    private long[] getVibratorPattern() {

        int dot = 200;      // Length of a Morse Code "dot" in milliseconds
        int dash = 500;     // Length of a Morse Code "dash" in milliseconds
        int short_gap = 200;    // Length of Gap Between dots/dashes
        int medium_gap = 500;   // Length of Gap Between Letters
        int long_gap = 1000;    // Length of Gap Between Words

        // Values alternate off and on durations, starting with an off period of 0. One cycle lasts
        // 5900 ms: 1000 + 500 + 1900 + 500 + 1000 + 1000.
        long[] pattern = {
                0,  // Start immediately
                dot, short_gap, dot, short_gap, dot,    // s
                medium_gap,
                dash, short_gap, dash, short_gap, dash, // o
                medium_gap,
                dot, short_gap, dot, short_gap, dot,    // s
                long_gap
        };

        return pattern;
    }

    public void playBroadcastSound() {
        Uri liveNowSoundUri = app.getPreferences().getLiveNowSoundUri();
        // Nothing plays and no timer is scheduled when the preferred URI has an empty path.
        if (!TextUtils.isEmpty(liveNowSoundUri.getPath())) {
            play(liveNowSoundUri);
            // The alert is cut off after one second, and the task cancels its own Timer so the
            // timer thread ends.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stop();
                    timer.cancel();
                }
            }, TimeUtils.secondsToMilliseconds(1));
        }
    }

    public synchronized void stop() {
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        // Stopping one alert starts the newest queued one, so each queued alert needs a further
        // stop call to end.
        Uri pollLast = playingQueue.pollLast();
        if (pollLast != null) {
            play(pollLast);
        }
    }

    /**
     * Same timer pattern as playBroadcastSound, with the cut-off after the given number of
     * seconds.
     */
    public void playNotificationSound(final int seconds) {
        playNotificationSound();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                stop();
                timer.cancel();
            }
        }, TimeUtils.secondsToMilliseconds(seconds));
    }

    public void playNotificationSound() {
        play(Settings.System.DEFAULT_ALARM_ALERT_URI);
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }
}
