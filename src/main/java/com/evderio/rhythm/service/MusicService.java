/*
 * Each onStartCommand acts on one intent type and then calls stopIfIdle. stopIfIdle ends the
 * service and removes its notification once none of instruments 0 to 4 plays and the swar mandal
 * is off. swarMandalOn and seconds are shared across commands and the once-a-second countdown on
 * the main looper. thread_stop only pauses that countdown, so the service stays alive until
 * thread_start resumes it or a stop arrives.
 */
package com.evderio.rhythm.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import app.instrument.SwarmandalInstrument;

import com.evderio.music.MusicEngine;
import com.evderio.rhythm.R;
import com.evderio.rhythm.model.Taal;

/**
 * Keeps the instruments playing in the engine, in the foreground, with a notification whose Stop
 * action broadcasts "Stop" to RhythmPlayer. RhythmPlayer's intents carry a "type": play,
 * master_play, stop, thread_start or thread_stop. The swar mandal (3) plays one run at a time: between
 * runs this counts its repeat interval, broadcasting "SwarMandalInfo" with status "repeat" and the
 * seconds, and starts the next run when the count reaches the interval. A Manual (-1) run is not
 * repeated: when it ends, the status is "stopped".
 */
public class MusicService extends Service {
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int SWAR_MANDAL = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from a swar mandal play until a stop or the end of a Manual run. It keeps the service
     * alive between runs, when the engine reports nothing playing.
     */
    private boolean swarMandalOn;
    /**
     * Counts idle seconds since the last swar mandal run ended; it only grows while that
     * instrument is not playing.
     */
    private int seconds;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            MusicEngine engine = MusicEngine.getInstance();

            // While a run is still playing, the tick only reschedules itself.
            if (!engine.isPlaying(SWAR_MANDAL)) {
                int interval = engine.getSwarMandalRepeatInterval();

                if (interval == -1) {
                    swarMandalOn = false;
                    sendBroadcast(new Intent("SwarMandalInfo").setPackage(getPackageName()).putExtra("status", "stopped"));
                    // Returns without rescheduling, so the count ends here.
                    stopIfIdle();
                    return;
                }

                seconds++;
                sendBroadcast(new Intent("SwarMandalInfo").setPackage(getPackageName())
                        .putExtra("status", "repeat").putExtra("seconds", seconds));

                // Example with an interval of 5: after a run ends the ticks broadcast 1 to 5. At 5
                // the count goes back to 0 and the next run is forced to start.
                if (seconds >= interval) {
                    seconds = 0;
                    engine.play(SWAR_MANDAL, true);
                }
            }

            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MusicEngine engine = MusicEngine.getInstance();
        String type = intent.getStringExtra("type");
        // Set to -1 when the intent has none; master_play reads its own array instead.
        int instrument = intent.getIntExtra("instrument", -1);

        // These three come through startForegroundService, so each must go to the foreground.
        if ("play".equals(type) || "master_play".equals(type) || "thread_start".equals(type)) {
            Taal taal = intent.getParcelableExtra("taal");
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(taal.getName()),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }

        if ("play".equals(type)) {
            // The interval is stored before play so the countdown reads the new value.
            engine.setSwarMandalRepeatInterval(intent.getIntExtra("swarMandalRepeatInterval", -1));
            play(instrument, intent.getBooleanExtra("force", false));

        } else if ("master_play".equals(type)) {
            engine.setSwarMandalRepeatInterval(intent.getIntExtra("swarMandalRepeatInterval", -1));
            for (int i : intent.getIntArrayExtra("instruments")) {
                play(i, true);
            }

        } else if ("stop".equals(type)) {
            engine.stop(instrument);
            if (instrument == SWAR_MANDAL) {
                swarMandalOn = false;
                handler.removeCallbacks(countdown);
            }

        } else if ("thread_start".equals(type)) {
            // The player is back: its reports and the swar mandal count resume.
            engine.setReporting(instrument, true);
            if (instrument == SWAR_MANDAL && swarMandalOn) {
                SwarmandalInstrument swarMandal = intent.getParcelableExtra("swarMandal");
                // The interval is taken from the SwarmandalInstrument parcel sent along. seconds
                // is kept, so the count resumes where it paused.
                engine.setSwarMandalRepeatInterval(swarMandal.getRepeatInterval());
                handler.removeCallbacks(countdown);
                handler.postDelayed(countdown, 1000);
            }

        } else if ("thread_stop".equals(type)) {
            // Reports stop while the player is away. swarMandalOn is left set, so the service
            // stays in the foreground.
            engine.setReporting(instrument, false);
            if (instrument == SWAR_MANDAL) {
                handler.removeCallbacks(countdown);
            }
        }

        stopIfIdle();
        // With START_NOT_STICKY, if the system kills the process the service is not restarted on
        // its own.
        return START_NOT_STICKY;
    }

    private void play(int instrument, boolean force) {
        MusicEngine.getInstance().play(instrument, force);

        if (instrument == SWAR_MANDAL) {
            swarMandalOn = true;
            seconds = 0;
            handler.removeCallbacks(countdown);
            handler.postDelayed(countdown, 1000);
        }
    }

    private void stopIfIdle() {
        MusicEngine engine = MusicEngine.getInstance();

        for (int i = 0; i < 5; i++) {
            if (engine.isPlaying(i)) {
                return;
            }
        }

        // Between swar mandal runs nothing plays, but the flag keeps the service from stopping.
        if (!swarMandalOn) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    private Notification buildNotification(String taalName) {
        // Android accepts the same channel id again, so this can run on each start.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(R.string.app_name)).build());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending broadcast. Android 12 and
        // later require an explicit mutability flag, and setPackage keeps the "Stop" broadcast
        // inside this app.
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0,
                new Intent("Stop").setPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(taalName)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.stop_constant_playback), stopIntent)
                .build();
    }

    @Override
    public void onDestroy() {
        // Removes any pending tick so it cannot run after the service ends.
        handler.removeCallbacks(countdown);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not offered.
        return null;
    }
}
