/*
 * Times runs across start and pause, reports lap and total time to a listener once a second on the
 * main thread, and keeps lap counters that do not depend on timing. start records the start
 * instant and posts a self-reposting Runnable to a main-looper Handler; pause adds the run to the
 * total and removes it.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

public class Stopwatch {

    private boolean armed = false;
    private long startTime = 0;
    private long accumulated = 0;   // total elapsed over all runs
    private long lastLap = 0;       // elapsed time of the last run
    private int lapCount = 0;

    private boolean running = false;
    private int lapTotal;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable ticker;
    private TickListener listener;

    public interface TickListener {
        void onTick(String lapTime, String totalTime);
    }

    public void setListener(TickListener l) {
        this.listener = l;
    }

    private void startTicker() {
        if (ticker == null) {
            ticker = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTick(getLapTime(), getTotalTime());
                    }
                    // Reposts itself every 1000 ms until stopTicker removes it; the first tick
                    // runs right after start.
                    handler.postDelayed(this, 1000);
                }
            };
        }
        handler.post(ticker);
    }

    private void stopTicker() {
        if (ticker != null) {
            handler.removeCallbacks(ticker);
        }
    }

    public void start() {
        // Stops a second start from resetting startTime and posting the ticker twice.
        if (running) return;
        startTime = System.currentTimeMillis();
        running = true;
        startTicker();
    }

    public void pause() {
        if (!running) return;
        long currentLapTime = System.currentTimeMillis() - startTime;
        // A run from 10000 to 12500 ms adds 2500 to accumulated and makes 2500 the lap shown while
        // paused.
        accumulated += currentLapTime;
        lastLap = currentLapTime;
        running = false;
        stopTicker();
    }

    public void lap() {
        // The first call only arms counting, so three calls give lapCount 2.
        if (!armed) {
            armed = true; // first call only arms the counter
        } else {
            lapCount++;
            lapTotal++;
        }
    }

    public void reset() {
        // Clears the lap count and arming only; lapTotal and all times keep their values.
        lapCount = 0;
        armed = false;
    }

    public String getLapTime() {
        long lapMillis = running ? (System.currentTimeMillis() - startTime) : lastLap;
        return formatTime(lapMillis);
    }

    public String getTotalTime() {
        long totalMillis = accumulated + (running ? (System.currentTimeMillis() - startTime) : 0);
        return formatTime(totalMillis);
    }

    public int getLapCount() {
        return lapCount;
    }

    public int getTotalLaps() {
        return lapTotal;
    }

    private String formatTime(long millis) {
        // For example 3725000 ms is 3725 s, giving hours 1, minutes 2 and seconds 5, shown as
        // "01:02:05".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }
}
