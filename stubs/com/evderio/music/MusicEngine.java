// Stand-in for the native audio engine (a renderer and an audio device), which is not rebuilt here.
// It checks and keeps the WAV samples, events and settings it is given and, while an instrument
// plays, reports its beats and sub-beat steps at the instrument's tempo. It makes no sound.
package com.evderio.music;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicEngine {

    public interface PlaybackCallback {
        /** A beat of the instrument, 1 being the sam. */
        void onPitchIndex(int instrument, int beat);

        /** A sub-beat step, 0 to STEPS_PER_BEAT - 1, when sub-beat progress is shown. */
        void onStep(int instrument, int step);
    }

    public static final int TICKS_PER_BEAT = 480;
    public static final int STEPS_PER_BEAT = 4;

    private static MusicEngine instance;

    private final List<List<byte[]>> samples = new ArrayList<>();
    private final float[][] samplePitch = new float[5][];
    private final String[][] events = new String[5][];
    private final float[][] eventTicks = new float[5][];
    private final int[] tempo = new int[5];
    private final int[] volume = new int[5];
    private final int[] matra = new int[5];
    private final float[] pitch = new float[5];
    private final boolean[] loop = {true, true, true, true, true};
    private final boolean[] playing = new boolean[5];
    private final boolean[] reporting = {true, true, true, true, true};
    private final int[] waitingFor = {-1, -1, -1, -1, -1};
    private final int[] stepCount = new int[5];
    private final Runnable[] timers = new Runnable[5];
    private Handler handler;
    private PlaybackCallback callback;
    private boolean listening;
    private boolean streamReady;
    private boolean streamStarted;
    private int bufferSize;
    private boolean samEnabled;
    private boolean showSubBeatProgress;
    private int swarMandalRepeatInterval;

    private MusicEngine() {
        for (int i = 0; i < 5; i++) {
            samples.add(new ArrayList<>());
            samplePitch[i] = new float[0];
        }
    }

    public static synchronized MusicEngine getInstance() {
        if (instance == null) {
            instance = new MusicEngine();
        }
        return instance;
    }

    // STREAM

    public synchronized boolean setupAudioStreamNative(int channelCount, int sampleRate, int framesPerBuffer, int bufferSize) {
        this.bufferSize = bufferSize;
        streamReady = channelCount > 0 && sampleRate > 0 && framesPerBuffer > 0;
        return streamReady;
    }

    public synchronized boolean startAudioStreamNative() {
        streamStarted = streamReady;
        return streamStarted;
    }

    public synchronized void teardownAudioStreamNative() {
        for (int i = 0; i < 5; i++) {
            stop(i);
        }
        streamReady = false;
        streamStarted = false;
    }

    public synchronized void updateBufferBursts(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public synchronized void updateBufferSizeInFrames(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public synchronized void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    /** Reports reach the callback only after this is called. */
    public synchronized void setListener() {
        listening = true;
    }

    // SAMPLES

    /**
     * Keeps the data as the instrument's next sample. Anything that is not a RIFF/WAVE file fails.
     */
    public synchronized boolean loadWavAssetNative(byte[] data, int instrument, float depth, int outputFormat) {
        if (data == null || data.length < 12
                || !new String(data, 0, 4).equals("RIFF") || !new String(data, 8, 4).equals("WAVE")) {
            return false;
        }
        samples.get(instrument).add(data);
        samplePitch[instrument] = Arrays.copyOf(samplePitch[instrument], samples.get(instrument).size());
        return true;
    }

    public synchronized void unloadWavAssetsForInstrumentNative(int instrument) {
        stop(instrument);
        samples.get(instrument).clear();
        samplePitch[instrument] = new float[0];
    }

    public synchronized void unloadWavAssetsNative() {
        for (int i = 0; i < 5; i++) {
            unloadWavAssetsForInstrumentNative(i);
        }
    }

    // SETTINGS

    /** One note string ("index-velocity-duration", comma separated) per tick. */
    public synchronized void setEvents(int instrument, String[] notes, float[] ticks, int count) {
        events[instrument] = Arrays.copyOf(notes, count);
        eventTicks[instrument] = Arrays.copyOf(ticks, count);
    }

    public synchronized void setTempo(int instrument, int tempo) {
        this.tempo[instrument] = tempo;
    }

    public synchronized void setVolume(int instrument, int volume) {
        this.volume[instrument] = volume;
    }

    public synchronized void setMatra(int instrument, int matra) {
        this.matra[instrument] = matra;
    }

    public synchronized void setPitch(int instrument, float cents) {
        pitch[instrument] = cents;
    }

    public synchronized void setPitchByIndex(int instrument, int index, float cents) {
        if (index < samplePitch[instrument].length) {
            samplePitch[instrument][index] = cents;
        }
    }

    public synchronized void setLoop(int instrument, boolean loop) {
        this.loop[instrument] = loop;
    }

    public synchronized void setSamEnabled(boolean enabled) {
        samEnabled = enabled;
    }

    public synchronized void setShowSubBeatProgress(boolean show) {
        showSubBeatProgress = show;
    }

    public synchronized void setSwarMandalRepeatInterval(int interval) {
        swarMandalRepeatInterval = interval;
    }

    public synchronized int getSwarMandalRepeatInterval() {
        return swarMandalRepeatInterval;
    }

    // PLAYBACK

    /**
     * Unless forced, the tabla (0) and manjeera (4) join a partner that is already playing at the
     * partner's next sam. An instrument with no matra and no events has nothing to play.
     */
    public synchronized void play(int instrument, boolean force) {
        stop(instrument);
        int partner = instrument == 0 ? 4 : instrument == 4 ? 0 : -1;
        if (!force && partner != -1 && playing[partner]) {
            waitingFor[instrument] = partner;
        } else if (streamStarted && getBeatCount(instrument) > 0) {
            start(instrument);
        }
    }

    public synchronized void stop(int instrument) {
        waitingFor[instrument] = -1;
        playing[instrument] = false;
        if (timers[instrument] != null) {
            handler.removeCallbacks(timers[instrument]);
            timers[instrument] = null;
        }
    }

    public synchronized boolean isPlaying(int instrument) {
        return playing[instrument] || waitingFor[instrument] != -1;
    }

    /** Turns the beat and step reports of one instrument off and on; playback goes on. */
    public synchronized void setReporting(int instrument, boolean on) {
        reporting[instrument] = on;
    }

    /** The matra, else the beats up to the last event (the end of the track). */
    private int getBeatCount(int instrument) {
        if (matra[instrument] > 0) {
            return matra[instrument];
        }
        float[] ticks = eventTicks[instrument];
        return ticks == null || ticks.length == 0 ? 0 : (int) Math.ceil(ticks[ticks.length - 1] / TICKS_PER_BEAT);
    }

    private void start(int instrument) {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        playing[instrument] = true;
        stepCount[instrument] = 0;
        timers[instrument] = () -> onTimer(instrument);
        handler.post(timers[instrument]);
    }

    private synchronized void onTimer(int instrument) {
        if (!playing[instrument]) {
            return;
        }
        int beats = getBeatCount(instrument);
        int step = stepCount[instrument] % STEPS_PER_BEAT;
        int beat = stepCount[instrument] / STEPS_PER_BEAT;
        // A track that does not loop ends after its last beat.
        if (!loop[instrument] && beat >= beats) {
            stop(instrument);
            return;
        }
        stepCount[instrument]++;
        boolean report = listening && callback != null && reporting[instrument];
        if (step == 0) {
            if (report) {
                callback.onPitchIndex(instrument, beat % beats + 1);
            }
            if (beat % beats == 0) {
                for (int i = 0; i < 5; i++) {
                    if (waitingFor[i] == instrument) {
                        waitingFor[i] = -1;
                        start(i);
                    }
                }
            }
        }
        if (report && showSubBeatProgress) {
            callback.onStep(instrument, step);
        }
        long beatMs = 60000L / Math.max(1, tempo[instrument]);
        handler.postDelayed(timers[instrument], beatMs / STEPS_PER_BEAT);
    }
}
