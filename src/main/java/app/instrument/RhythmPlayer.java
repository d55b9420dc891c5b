/*
 * Drives a five-slot instrument player built on the MusicEngine singleton and MusicService. start
 * opens the native audio stream on a background thread; once the stream runs, the main thread
 * marks the player started, registers broadcast receivers and installs the beat callback. Slots 0
 * to 4 are tabla, tanpura, sam, swarMandal and manjeera, and the parallel arrays
 * instrumentStarted, instrumentMuted, restartPending and assetsLoaded hold the state of each slot.
 * Most setting changes store values on the instrument objects and reach the engine only once
 * started. When a change stops a slot, restartPending carries its playing flag through the
 * asynchronous load or retune so some slots play again afterwards. Play and stop requests go to
 * MusicService as intents, outcomes go to a PlayerListener, and worker-thread results are posted
 * through mainHandler.
 */
package app.instrument;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import util.AssetResolver;
import util.DebugLog;

import com.evderio.music.MusicEngine;
import com.evderio.rhythm.model.Raag;
import com.evderio.rhythm.model.Taal;
import com.evderio.rhythm.service.MusicService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Methods called from the UI run on the main thread. Stream setup, sample loading and retuning
 * each run on a new Thread and hand their result back through mainHandler.
 */
public class RhythmPlayer implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Read by the status receiver and the engine callback. While true, repeat and beat or step
     * notices are not passed on.
     */
    private boolean paused;
    private Taal taal;
    private Raag raag;
    private RhythmConfig drone;
    private TablaInstrument tabla;
    private ManjeeraRhythm manjeera;
    private TanpuraInstrument tanpura;
    private PercussionInstrument sam;
    private SwarmandalInstrument swarMandal;
    /**
     * Calls made after worker-thread steps arrive on the main thread through mainHandler. Other
     * calls run on the thread that called the player method.
     */
    public interface PlayerListener {
        void onInstrumentLoaded(int instrument, List notes);
        void onLoadFailed(int instrument);
        void onInstrumentStarted(int instrument);
        void onInstrumentStopped(int instrument);
        void onBusyChanged(boolean busy);
        void onRepeat(int seconds);
        void onBeatChanged(int beat);
        void onStepChanged(int step);
        void onVolumeChanged(int volume, int index);
        void onTempoChanged(int tempo, int index);
        void onError(String message);
        void onReady();
        void onVariationSelected(int index);
        void onSettingsApplied(int scale, int pitchTuner, int instrument);
        void onBayanScaleChanged(int scale);
        void onMuteChanged(int index, boolean muted);
        void onTanpuraTypeChanged(int index);
        void onFocusChanged(int focusChange);
        void onRaagChanged(Raag raag);
        void onRaagNotesChanged(Raag raag);
        void onSamInstrumentChanged(int samInstrument);
        void onManjeeraChanged(ManjeeraRhythm manjeera);
        void onReferencePitchChanged(int referenceFrequency);
        void onBluetoothChanged(boolean on);
    }

    /**
     * Bound to the main looper, so every runnable posted here from the init, load or pitch threads
     * runs on the main thread.
     */
    Handler mainHandler;
    /**
     * Passed unchanged to loadWavAssetNative with every sample.
     */
    final int outputFormat;
    /**
     * Reference frequency in Hz. computePitchCents reads it when a retune starts, so changing it
     * does not retune anything already tuned.
     */
    private int referencePitch;
    private Context context;
    /**
     * Passed as the channel count to setupAudioStreamNative.
     */
    final int channelCount;
    /**
     * getBufferSize picks this value or defaultBufferSize according to usingBluetooth.
     */
    private int bluetoothBufferSize;
    private int defaultBufferSize;
    private AudioManager audioManager;
    /**
     * Twelve semitone names starting at G, returned as-is by getNoteNames.
     */
    private String[] noteNames;
    /**
     * Filled by start from the taal. Until start runs it is null, and the tabla paths in
     * applyPattern and the tabla pitch loops depend on it.
     */
    private List uniqueNotes;
    /**
     * Set only in startEngine. Until then, setters store values without calling the engine and
     * changes skip any reload or retune.
     */
    private boolean started;
    private boolean usingBluetooth;
    PlayerListener listener;
    /**
     * Each array has five entries indexed by slot. An index outside 0..4 throws
     * ArrayIndexOutOfBoundsException in every accessor.
     */
    private boolean[] instrumentMuted;
    private boolean[] instrumentStarted;
    /**
     * Set when a change stops a playing slot. Read after the reload or retune so the slot can play
     * again, and cleared by play.
     */
    boolean[] restartPending;
    /**
     * Written by LoadTask on its worker thread. applyPattern reads it to choose between a full
     * reload and only re-sending events.
     */
    boolean[] assetsLoaded;
    /**
     * Keeps registerReceivers and unregisterReceivers idempotent, since unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private boolean receiversRegistered;
    /**
     * Listens for the "SwarMandalInfo" action, whose "status" extra either stops slot 3 or reports
     * a repeat interval.
     */
    BroadcastReceiver statusReceiver;
    BroadcastReceiver stopReceiver;
    /**
     * Tracks Bluetooth outputs coming and going after start, and keeps the engine's buffer size in
     * step with usingBluetooth.
     */
    private final AudioDeviceCallback deviceCallback;


    /**
     * Only slots 0 and 3 are paused or resumed, and only while marked playing. The service gets a
     * thread_stop or thread_start request, while instrumentStarted is left unchanged, so
     * isInstrumentPlaying still reports true during a pause.
     */
    public void setPaused(boolean paused) {

        this.paused = paused;
        int[] types = {0, 3};

        for (int type : types) {
            if (isInstrumentPlaying(type)) {
                if (this.paused) {
                    pauseInstrumentService(type);
                } else {
                    startInstrumentService(type);

                }
            }
        }

    }

    /**
     * Only stores references and builds receivers and callbacks. No engine call, receiver
     * registration or audio focus request happens until start.
     */
    public RhythmPlayer(
            Context ctx,
            Taal taal,
            RhythmConfig drone,
            Raag raag,
            TablaInstrument tabla,
            TanpuraInstrument tanpura,
            PercussionInstrument sam,
            SwarmandalInstrument swarmandal,
            ManjeeraRhythm manjeera,
            PlayerListener listener) {

        channelCount = 2;
        outputFormat = 1;
        noteNames = new String[]{"G", "G#", "A", "A#", "B", "C", "C#", "D", "D#", "E", "F", "F#"};
        // All slots start stopped, unmuted, with no pending restart and no samples loaded.
        instrumentStarted = new boolean[]{false, false, false, false, false};
        instrumentMuted = new boolean[]{false, false, false, false, false};
        restartPending = new boolean[]{false, false, false, false, false};
        assetsLoaded = new boolean[]{false, false, false, false, false};
        mainHandler = new Handler(Looper.getMainLooper());
        receiversRegistered = false;

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "status" extra gives null, and the intent is then ignored.
                String stringExtra = intent.getStringExtra("status");

                if (stringExtra != null) {

                    // Goes through stopInstrument, so besides clearing the flag, a stop intent is
                    // sent to the service and the listener hears onInstrumentStopped.
                    if (stringExtra.equalsIgnoreCase("stopped")) {
                        int instrument = 3;
                        stopInstrument(instrument);

                    }

                    // A repeat with seconds missing or 0 is dropped, as is any repeat while paused
                    // or with no listener.
                    if (stringExtra.equalsIgnoreCase("repeat") && listener != null) {

                        if (!paused) {
                            int seconds = intent.getIntExtra("seconds", 0);
                            if (seconds > 0) {
                                listener.onRepeat(seconds);
                            }
                        }

                    }

                }

            }
        };
        // Any broadcast on the "Stop" action stops slots 0, 1, 3 and 4 regardless of its extras.
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopAll();

            }
        };
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
                // The first Bluetooth A2DP or SCO device in the batch switches the flag on and
                // pushes the Bluetooth buffer size to the engine. The return skips the rest of the
                // batch, so the listener is notified once per call.
                for (AudioDeviceInfo dev : devices) {
                    if (dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        usingBluetooth = true;
                        MusicEngine.getInstance().updateBufferBursts(getBufferSize());
                        listener.onBluetoothChanged(true);
                        return;
                    }
                }

            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {

                // Removing one Bluetooth device does not clear the flag while hasBluetoothOutput
                // still finds another Bluetooth output. Either way, only the first Bluetooth entry
                // in the batch is examined.
                for (AudioDeviceInfo dev : devices) {

                    if (dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {

                        if (!hasBluetoothOutput()) {

                            usingBluetooth = false;
                            MusicEngine.getInstance().updateBufferBursts(getBufferSize());
                            listener.onBluetoothChanged(false);
                        }

                        return;
                    }

                }

            }

        };
        this.listener = listener;
        this.context = ctx;
        this.taal = taal;
        this.drone = drone;
        this.raag = raag;
        this.tabla = tabla;
        this.tanpura = tanpura;
        this.sam = sam;
        this.swarMandal = swarmandal;
        this.manjeera = manjeera;



    }

    /**
     * Posted from the init thread so the listener is told on the main thread. started stays false,
     * and setters keep only storing values.
     */
    private void failCreateStream() {
        listener.onBusyChanged(false);
        listener.onError("Unable to create audio stream.");

    }

    private void failStartStream() {
        listener.onBusyChanged(false);
        listener.onError("Unable to start audio stream.");

    }

    private void onStreamReady() {
        startEngine();

    }

    /**
     * Runs on the thread made by initInBackground. Missing properties fall back to 44100 Hz and
     * 512 frames. Stream creation and start are tried in order, and exactly one of the three
     * outcome methods is posted to the main thread.
     */
    private void initAudioStream() {
        String sampleRate = null;
        String framesPerBuffer = null;

        if (audioManager != null) {
            sampleRate = audioManager.getProperty("android.media.property.OUTPUT_SAMPLE_RATE");
            framesPerBuffer = audioManager.getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER");
        }

        if (sampleRate == null) {
            sampleRate = "44100";
        }

        if (framesPerBuffer == null) {
            framesPerBuffer = "512";
        }

        // Must come before getBufferSize, because it sets usingBluetooth and that choice selects
        // which of the two buffer sizes is used.
        checkBluetoothDevices();
        int bufferSize = getBufferSize();

        // On failure the method returns early, so startStream is never tried and startEngine never
        // runs.
        if (!setupStream(sampleRate, framesPerBuffer, bufferSize)) {
            this.mainHandler.post(() -> this.failCreateStream());
            return;
        }

        if (!startStream()) {
            this.mainHandler.post(() -> this.failStartStream());
            return;
        }

        this.mainHandler.post(() -> this.onStreamReady());

    }

    /**
     * Reads the whole file into a buffer sized by File.length and hands it to the native loader
     * under rawId. A missing file has length 0 and makes FileInputStream throw; the trace is
     * printed and the empty buffer is still passed on, so the native result alone decides the
     * return value.
     */
    private boolean loadWavAsset(String assetPath, int rawId, float depth) {
        File wavFile = new File(assetPath);
        int fileSize = (int) wavFile.length();
        byte[] data = new byte[fileSize];

        try {
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(wavFile));
            inputStream.read(data, 0, data.length);
            inputStream.close();
        } catch (IOException error) {
            error.printStackTrace();
        }

        return MusicEngine.getInstance().loadWavAssetNative(data, rawId, depth, outputFormat);
    }

    /**
     * Installs a pattern on one slot and loads or refreshes its samples. Loading is asynchronous
     * through loadInstrument, and success is reported by onInstrumentLoaded with the path list.
     * Slot 0 reloads only the first time, because its paths come from uniqueNotes. Slots 1, 2 and
     * 4 always unload before loading.
     */
    private void applyPattern(int type, JSONArray pattern) {
        if (type == 0) {
            tabla.setPattern(pattern);
            // The path list is built after setPattern, so it reflects the new pattern together
            // with the fixed uniqueNotes.
            List paths = tabla.buildSamplePaths(uniqueNotes);

            if (!assetsLoaded[type]) {
                loadInstrument(type, paths);

            } else {

                setEventsForInstrument(type, paths);
            }

        } else if (type == 1) {
            tanpura.setPattern(pattern);
            List paths = tanpura.buildSamplePaths(tanpura.getNoteNames());

            if (assetsLoaded[type]) {
                unloadInstrument(type);
            }

            loadInstrument(type, paths);

        } else if (type == 2) {
            // The pattern argument is not used for slot 2; the paths come from the selected sam
            // name alone. setSamInstrument passes null here.
            List paths = sam.buildSamplePaths(Arrays.asList(sam.getSelectedName()));

            if (assetsLoaded[type]) {
                unloadInstrument(type);
            }

            loadInstrument(type, paths);

        } else if (type == 3) {
            swarMandal.setPattern(pattern);
            // Samples come from the raag's unique notes. setRaag clears assetsLoaded[3] so a new
            // raag goes through the load branch, while setNotesType leaves it set and so only
            // re-sends events.
            List paths = swarMandal.buildSamplePaths(raag.getUniqueNotes());

            if (!assetsLoaded[type]) {
                unloadInstrument(type);
                loadInstrument(type, paths);

            } else {

                setEventsForInstrument(type, paths);
            }

        } else if (type == 4) {

            // When manjeera is disabled, slot 4 keeps its previous pattern and samples.
            if (manjeera.isEnabled()) {
                manjeera.setPattern(pattern);
                List paths = manjeera.buildSamplePaths(manjeera.getNoteNames());

                if (assetsLoaded[type]) {
                    unloadInstrument(type);
                }

                loadInstrument(type, paths);
            }

        }

    }

    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of both receivers.
     */
    private void registerReceivers() {
        if (!receiversRegistered) {
            ContextCompat.registerReceiver(context, statusReceiver,
                    new IntentFilter("SwarMandalInfo"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, stopReceiver,
                    new IntentFilter("Stop"), ContextCompat.RECEIVER_NOT_EXPORTED);
            receiversRegistered = true;
        }

    }

    /**
     * Runs on the PitchTask thread and tunes only the filtered tabla notes for which hasCode is
     * false. setBayanPitch tunes the rest. Index i is the position in the filtered list. Example:
     * with filtered notes [a, b, c] where only b has a code, indices 0 and 2 are set here and
     * index 1 is left for setBayanPitch.
     */
    final void setTablaPitch(final float cents) {
        List notes = tabla.getFilteredNotes(uniqueNotes);

        for (int i = 0; i < notes.size(); i++) {

            if (!tabla.hasCode((String) notes.get(i))) {
                MusicEngine.getInstance().setPitchByIndex(0, i, cents);
            }

        }

    }

    /**
     * The strings arrive from initAudioStream with their defaults already filled in. The buffer
     * size is the one getBufferSize chose for the current output.
     */
    private boolean setupStream(String sampleRateStr, String framesPerBufferStr, int bufferSize) {
        return MusicEngine.getInstance().setupAudioStreamNative(
                channelCount,
                Integer.parseInt(sampleRateStr),
                Integer.parseInt(framesPerBufferStr),
                bufferSize
        );
    }

    private boolean startStream() {
        return MusicEngine.getInstance().startAudioStreamNative();
    }

    /**
     * Used by setPaused to resume slot 0 or 3. A foreground-service start is used here, while the
     * pause request uses a plain startService.
     */
    private void startInstrumentService(int instrument) {
        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra("type", "thread_start");
        intent.putExtra("instrument", instrument);
        intent.putExtra("taal", taal);
        intent.putExtra("swarMandal", swarMandal);
        ContextCompat.startForegroundService(context, intent);
    }

    private void pauseInstrumentService(int instrument) {
        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra("type", "thread_stop");
        intent.putExtra("instrument", instrument);
        intent.putExtra("taal", taal);
        intent.putExtra("swarMandal", swarMandal);
        context.startService(intent);
    }

    /**
     * Runs on the main thread after the stream has started. Receivers are registered and started
     * is set before onReady, so a listener that reacts to onReady can already reach the engine.
     */
    private void startEngine() {
        registerReceivers();
        // Disables looping on engine slot 3 each time the engine starts.
        MusicEngine.getInstance().setLoop(3, false);
        started = true;
        listener.onReady();
        MusicEngine.getInstance().setCallback(new MusicEngine.PlaybackCallback() {

            // These helpers run inside runnables posted to mainHandler, so the listener and
            // setMuted are only touched on the main thread.
            private void notifyBeat(int beat) {
                listener.onBeatChanged(beat);

            }

            private void unmuteTabla() {
                setMuted(0, false);

            }

            private void unmuteManjeera() {
                setMuted(4, false);

            }

            private void notifyStep(int step) {
                listener.onStepChanged(step);

            }

            @Override
            public void onPitchIndex(int instrument, int beat) {
                // Reports from other instruments and beat -1 are dropped, and while paused no
                // beat or step updates reach the listener.
                if (instrument == 0 && !paused && beat != -1) {
                    mainHandler.post(() -> notifyBeat(beat));
                }

                // A muted 0 or 4 is unmuted when beat 1 is reported by any instrument, not
                // only the muted one. The post moves setMuted and its listener call onto the main
                // thread.
                if (isMuted(0) && beat == 1) {
                    mainHandler.post(() -> unmuteTabla());
                }

                if (isMuted(4) && beat == 1) {
                    mainHandler.post(() -> unmuteManjeera());
                }
            }

            @Override
            public void onStep(int instrument, int step) {
                // Same filter as onPitchIndex: only slot 0, not paused, and step -1 dropped.
                if (instrument == 0 && !paused && step != -1) {
                    mainHandler.post(() -> notifyStep(step));
                }



            }

        });
        // Called after setCallback, so the engine has the callback in place when its listener
        // hookup is made.
        MusicEngine.getInstance().setListener();
        // Ends the busy state that initInBackground began.
        listener.onBusyChanged(false);
    }

    /**
     * Example: sizes 1024 for Bluetooth and 256 otherwise give 1024 while usingBluetooth is true
     * and 256 after it turns false.
     */
    private int getBufferSize() {
        return usingBluetooth ? bluetoothBufferSize : defaultBufferSize;
    }

    /**
     * Converts a frequency to its cent offset from 440 Hz as 1200 times log2(frequency / 440).
     * Dividing by 440.0 keeps the division in floating point. Example: 880 gives 1200 cents, 220
     * gives -1200, and 0 or below gives 0.
     */
    private float centsFromFrequency(int referencePitch) {
        if (referencePitch <= 0) {
            return 0.0F;
        }

        double ratio = referencePitch / 440.0;
        double cents = Math.log(ratio) / Math.log(2.0) * 1200.0;
        return (float) cents;
    }

    /**
     * Pitch is counted in semitones from 6, pitchTuner is added as raw cents, and the reference
     * frequency adds its offset from 440 Hz. Example: pitch 7, pitchTuner 10 and reference 440 give
     * 100 + 10 + 0 = 110 cents.
     */
    private float computePitchCents(int pitch, int pitchTuner) {
        int base = (pitch - 6) * 100;
        float referenceCents = centsFromFrequency(referencePitch);
        return base + pitchTuner + referenceCents;
    }

    /**
     * Guarded by receiversRegistered, so destroy can call it even when startEngine never ran.
     */
    private void unregisterReceivers() {
        if (receiversRegistered) {
            context.unregisterReceiver(statusReceiver);
            context.unregisterReceiver(stopReceiver);
            receiversRegistered = false;
        }

    }

    /**
     * onBusyChanged(true) fires on the caller's thread, before the init thread begins. The
     * matching false comes from startEngine or from one of the failure handlers.
     */
    private void initInBackground() {
        listener.onBusyChanged(true);
        new Thread(() -> this.initAudioStream()).start();
    }

    /**
     * Slot 2 is not checked, so a playing sam alone does not count as playing here.
     */
    public boolean isAnyInstrumentPlaying() {
        return instrumentStarted[0] || instrumentStarted[1] || instrumentStarted[3] || instrumentStarted[4];
    }

    public boolean isInstrumentPlaying(int instrument) {
        return instrumentStarted[instrument];
    }

    /**
     * The order of this array defines the slot numbers used throughout the player.
     */
    public boolean isInstrumentEnabled(int instrument) {
        RhythmTemplate[] instruments = {tabla, tanpura, sam, swarMandal, manjeera};
        return instruments[instrument].isEnabled();
    }

    /**
     * Each call starts its own thread. Two loads for the same slot can overlap, and whichever
     * finishes last decides assetsLoaded.
     */
    public void loadInstrument(int instrument, List paths) {
        listener.onBusyChanged(true);
        new Thread(new LoadTask(this, paths, instrument)).start();

    }

    /**
     * Each element must be an AudioEvent. Every asset is attempted even after a failure. Once
     * allLoaded turns false it stays false, and the log line is written for that asset and every
     * later one. Example: with three assets where the second fails, all three are loaded, false is
     * returned, and the second and third are logged.
     */
    boolean loadAllAssets(List paths) {
        AssetResolver assetResolver = new AssetResolver(context);
        boolean allLoaded = true;

        for (int i = 0; i < paths.size(); i++) {
            String assetPath = ((AudioEvent) paths.get(i)).getFileName();
            String resolvedPath = assetResolver.resolvePath(assetPath);
            boolean loaded = loadWavAsset(
                    resolvedPath,
                    ((AudioEvent) paths.get(i)).getIndex(),
                    0.0F
            );

            if (!loaded || !allLoaded) {
                allLoaded = false;
            }

            if (!allLoaded) {
                DebugLog.logDebug(assetPath + " not found");
            }

        }

        return allLoaded;
    }

    /**
     * Turns the slot's parsed events into parallel note-string and tick-time arrays for the
     * engine. Slots 0, 1 and 4 then play again if a change had stopped them while playing. Slot 2
     * sends nothing, and slot 3 never restarts here.
     */
    public void setEventsForInstrument(int instrument, List paths) {
        String[] notes = null;
        float[] tickTimes = null;
        int eventCount = 0;

        if (instrument == 0) {
            List parsedNotes = tabla.parsePattern(paths);
            notes = tabla.buildNoteStrings(parsedNotes);
            tickTimes = tabla.getTickTimes(parsedNotes);
            eventCount = parsedNotes.size();
            MusicEngine.getInstance().setEvents(0, notes, tickTimes, eventCount);

            if (restartPending[0]) {
                play(0);
            }


        } else if (instrument == 1) {
            List parsedNotes = tanpura.parsePattern(paths);
            notes = tanpura.buildNoteStrings(parsedNotes);
            tickTimes = tanpura.getTickTimes(parsedNotes);
            eventCount = parsedNotes.size();
            MusicEngine.getInstance().setEvents(1, notes, tickTimes, eventCount);

            if (restartPending[1]) {
                play(1);
            }



        } else if (instrument == 2) {

        } else if (instrument == 3) {
            List parsedNotes = swarMandal.parsePattern(paths);
            notes = swarMandal.buildNoteStrings(parsedNotes);
            tickTimes = swarMandal.getTickTimes(parsedNotes);
            eventCount = parsedNotes.size();
            MusicEngine.getInstance().setEvents(3, notes, tickTimes, eventCount);

        } else if (instrument == 4) {
            List parsedNotes = manjeera.parsePattern(paths);
            notes = manjeera.buildNoteStrings(parsedNotes);
            tickTimes = manjeera.getTickTimes(parsedNotes);
            eventCount = parsedNotes.size();
            MusicEngine.getInstance().setEvents(4, notes, tickTimes, eventCount);

            if (restartPending[4]) {
                play(4);
            }



        }

    }

    /**
     * Only stores the value. Sounding pitches change at the next setInstrumentValues or
     * setBayanPitch, which call computePitchCents.
     */
    public void setReferencePitch(int frequency) {
        referencePitch = frequency;
        if (listener != null) {
            listener.onReferencePitchChanged(frequency);
        }

    }

    /**
     * Re-sends the values stored on an instrument object through the setters, so each setting is
     * applied again and reported to the listener. Slot 0 first retunes through setInstrumentValues
     * and then through setBayanPitch, each on its own thread.
     */
    public void applySettings(int instrument) {
        if (instrument == 0) {
            setInstrumentValues(tabla.getScale(), tabla.getPitchTuner(), instrument);
            // setInstrumentValues has already stopped slot 0 and set restartPending[0] by this
            // point, so setBayanPitch sees it not playing, and its |= keeps that mark instead of
            // clearing it.
            setBayanPitch(tabla.getBayanScale(), tabla.getPitchTuner());
            setTempo(tabla.getTempo(), instrument);
            setVolume(tabla.getVolume(), instrument);

            if (started) {
                MusicEngine.getInstance().setMatra(instrument, taal.getMatra());
            }

        } else if (instrument == 1) {
            setInstrumentValues(tanpura.getScale(), tanpura.getPitchTuner(), instrument);
            setTempo(tanpura.getTempo(), instrument);
            setVolume(tanpura.getVolume(), instrument);

        } else if (instrument == 2) {
            // Slot 2 takes its scale and tuner from the tabla object, not from sam, and gets no
            // tempo.
            setInstrumentValues(tabla.getScale(), tabla.getPitchTuner(), instrument);
            setVolume(sam.getVolume(), instrument);

        } else if (instrument == 3) {
            setInstrumentValues(swarMandal.getScale(), swarMandal.getPitchTuner(), instrument);
            setTempo(swarMandal.getTempo(), instrument);
            setVolume(swarMandal.getVolume(), instrument);

        } else if (instrument == 4) {

            if (manjeera.isEnabled()) {


                // Manjeera follows the tabla tempo rather than one of its own.
                setTempo(tabla.getTempo(), instrument);
                setVolume(manjeera.getVolume(), instrument);

                if (started) {
                    MusicEngine.getInstance().setMatra(instrument, manjeera.getSelectedVariation().getMatra());
                }

            }

        }

    }

    /**
     * Once started, the new manjeera's selected variation is loaded and its matra is sent. A slot
     * 4 that was playing is marked to play again when setEventsForInstrument runs for slot 4.
     */
    public void setManjeera(ManjeeraRhythm manjeera) {
        this.manjeera = manjeera;

        if (started) {
            restartPending[4] = isInstrumentPlaying(4);
            if (isInstrumentPlaying(4)) {
                stopInstrument(4);

            }
            applyPattern(4, this.manjeera.getSelectedVariation().getPattern());
            MusicEngine.getInstance().setMatra(4, manjeera.getSelectedVariation().getMatra());

        }

        listener.onManjeeraChanged(manjeera);

    }

    public void setBayanPitch(int pitch, int pitchTuner) {
        int instrument = 0;
        tabla.setBayanScale(pitch);

        if (!started) {
            return;
        }

        // Whether 0 was playing is recorded before it is stopped, so it can resume once the new
        // pitch is in place. A mark left by a stop whose retune is still running is kept.
        restartPending[instrument] |= isInstrumentPlaying(instrument);
        if (isInstrumentPlaying(instrument)) {
            stopInstrument(instrument);
        }

        // Computed on the calling thread, so referencePitch is read when the change is made.
        float cents = computePitchCents(pitch, pitchTuner);
        listener.onBusyChanged(true);
        new Thread(new Runnable() {
            @Override
            public void run() {

                // This pass tunes only the notes for which hasCode is true, and setTablaPitch
                // tunes the rest. Index i is the position in the filtered list, not in
                // uniqueNotes.
                List notes = tabla.getFilteredNotes(uniqueNotes);

                for (int i = 0; i < notes.size(); i++) {

                    if (tabla.hasCode((String) notes.get(i))) {
                        MusicEngine.getInstance().setPitchByIndex(0, i, cents);
                    }

                }

                // Clears the busy state and resumes slot 0 on the main thread. play clears
                // restartPending[0], so of the two retune threads started by applySettings(0),
                // only the first to finish restarts the slot.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        listener.onBusyChanged(false);
                        if (restartPending[0]) {
                            play(0);
                        }

                    }

                });

            }

        }).start();
        // onBayanScaleChanged fires at once, before the worker thread has finished.
        listener.onBayanScaleChanged(pitch);
    }

    /**
     * Slot 4 has no scale branch, but it still goes through the stop and retune steps. Before
     * start, only the stored values change and onSettingsApplied is sent at once. After start, the
     * slot is retuned on a PitchTask thread.
     */
    public void setInstrumentValues(int scale, int pitchTuner, int instrument) {
        if (instrument == 0) {
            tabla.setScale(scale);
            tabla.setPitchTuner(pitchTuner);

        } else if (instrument == 1) {
            tanpura.setScale(scale);
            tanpura.setPitchTuner(pitchTuner);

        } else if (instrument == 2) {
            sam.setScale(scale);
            sam.setPitchTuner(pitchTuner);

        } else if (instrument == 3) {
            swarMandal.setScale(scale);
            swarMandal.setPitchTuner(pitchTuner);

        }

        // Plain assignment, so a mark left by an earlier change that has not finished is replaced
        // by the current playing state.
        restartPending[instrument] = isInstrumentPlaying(instrument);

        if (isInstrumentPlaying(instrument)) {
            stopInstrument(instrument);
        }

        if (started) {
            float newPitch = computePitchCents(scale, pitchTuner);
            listener.onBusyChanged(true);
            new Thread(new PitchTask(this, instrument, newPitch, scale, pitchTuner)).start();

        } else {
            listener.onSettingsApplied(scale, pitchTuner, instrument);
        }

    }

    /**
     * After start, the new sam sample is reloaded through applyPattern. The engine's sam flag is
     * then pushed again from the object's active state.
     */
    public void setSamInstrument(int selectedIndex) {
        sam.setSelectedIndex(selectedIndex);

        if (started) {
            applyPattern(2, null);

        }

        listener.onSamInstrumentChanged(selectedIndex);
        setSamEnabled(sam.getActive());
    }

    /**
     * Only records the flag and tells the listener. Nothing here passes it to the engine.
     */
    public void setMuted(int instrument, boolean muted) {
        instrumentMuted[instrument] = muted;
        listener.onMuteChanged(instrument, muted);
    }

    public void setSamEnabled(boolean isActive) {
        sam.setActive(isActive);
        MusicEngine.getInstance().setSamEnabled(isActive);
    }

    public void setShowSubBeatProgress(boolean isActive) {
        MusicEngine.getInstance().setShowSubBeatProgress(isActive);
    }

    public void setRaag(Raag selectedRaag) {
        // The raag plays in the notes type it carries.
        raag = selectedRaag;

        if (started) {

            if (isInstrumentPlaying(3)) {
                stopInstrument(3);

            }

            // Forces applyPattern down its load branch, since the new raag can need a different
            // sample set.
            assetsLoaded[3] = false;
            applyPattern(3, selectedRaag.getPattern());
        }

        listener.onRaagChanged(selectedRaag);

    }

    /**
     * Sent to the engine even before start, and play intents also carry the interval to the
     * service.
     */
    public void setRepeatInterval(int repeatInterval) {
        swarMandal.setRepeatInterval(repeatInterval);
        MusicEngine.getInstance().setSwarMandalRepeatInterval(repeatInterval);
    }

    /**
     * Changes which notes the current raag uses. assetsLoaded[3] is left as is, so if slot 3
     * samples are loaded only the events are re-sent. Slot 3 is not restarted afterwards.
     */
    public void setNotesType(int selectedIndex) {
        raag.setSelectedNotesType(selectedIndex);

        if (started) {

            if (isInstrumentPlaying(3)) {
                stopInstrument(3);

            }

            applyPattern(3, raag.getPattern());
        }

        listener.onRaagNotesChanged(raag);

    }

    /**
     * Once started, a playing slot 0 is stopped and marked, and the chosen variation's pattern is
     * installed. The slot then plays again from setEventsForInstrument.
     */
    public void setVariation(int index) {
        tabla.setVariationIndex(index);

        if (started) {
            restartPending[0] = isInstrumentPlaying(0);
            if (isInstrumentPlaying(0)) {
                stopInstrument(0);
            }

            applyPattern(0, taal.getVariation(index).getPattern(context));
        }

        listener.onVariationSelected(index);
    }

    /**
     * The drone object's buildEvents serves as the pattern for slot 1, which is always reloaded in
     * full by applyPattern.
     */
    public void setDrone(RhythmConfig selectedDrone) {
        drone = selectedDrone;
        if (started) {
            restartPending[1] = isInstrumentPlaying(1);

            if (isInstrumentPlaying(1)) {
                stopInstrument(1);

            }

            applyPattern(1, selectedDrone.buildEvents());
        }

        listener.onTanpuraTypeChanged(selectedDrone.getSelectedIndex());
    }

    /**
     * A tempo for slot 0 is also stored on manjeera. Slots 2 and 4 store nothing here, but their
     * tempo still reaches the engine once started and the listener is always told.
     */
    public void setTempo(int tempo, int instrument) {
        if (instrument == 0) {
            tabla.setTempo(tempo);
            manjeera.setTempo(tempo);

        } else if (instrument == 1) {
            tanpura.setTempo(tempo);

        } else if (instrument == 3) {
            swarMandal.setTempo(tempo);

        }



        if (started) {
            MusicEngine.getInstance().setTempo(instrument, tempo);
        }

        listener.onTempoChanged(tempo, instrument);
    }

    /**
     * Stores the volume on the slot's object and, once started, on the engine.
     */
    public void setVolume(int volume, int instrument) {
        if (instrument == 0) {
            tabla.setVolume(volume);

        } else if (instrument == 1) {
            tanpura.setVolume(volume);

        } else if (instrument == 2) {
            sam.setVolume(volume);

        } else if (instrument == 3) {
            swarMandal.setVolume(volume);

        } else if (instrument == 4) {
            manjeera.setVolume(volume);

        }



        if (started) {
            MusicEngine.getInstance().setVolume(instrument, volume);
        }

        listener.onVolumeChanged(volume, instrument);
    }

    public boolean isMuted(int instrument) {
        return instrumentMuted[instrument];
    }

    public void play(int instrument) {
        // Playing again ends a pending restart, so a later change leaves a stopped instrument off.
        restartPending[instrument] = false;
        playInstrument(instrument, false);
    }

    /**
     * The slot is marked started before the mute check, so the check for the other slot of the 0
     * and 4 pair sees up-to-date flags. The force flag also goes to the service with the request.
     */
    public void playInstrument(int instrument, boolean force) {
        instrumentStarted[instrument] = true;
        setMuted(instrument, false);

        // Instruments 0 and 4 are not heard together. Unless forced, whichever one starts second
        // is started muted, and the engine callback unmutes it when beat 1 is reported.
        if (!force) {

            if (instrument == 4 && instrumentStarted[0]) {
                setMuted(instrument, true);

            } else if (instrument == 0 && instrumentStarted[4]) {
                setMuted(instrument, true);

            }

        }

        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra("type", "play");
        intent.putExtra("force", force);
        intent.putExtra("instrument", instrument);
        intent.putExtra("taal", taal);
        intent.putExtra("swarMandalRepeatInterval", swarMandal.getRepeatInterval());
        ContextCompat.startForegroundService(context, intent);
        listener.onInstrumentStarted(instrument);
    }

    /**
     * Elements must be Integer slot numbers. One master_play intent carries all slots, and unlike
     * playInstrument, no slot is started muted. restartPending is left unchanged.
     */
    public void playAll(List newList) {
        int[] instruments = new int[newList.size()];

        for (int i = 0; i < newList.size(); i++) {
            instruments[i] = (Integer) newList.get(i);
        }

        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra("type", "master_play");
        intent.putExtra("instruments", instruments);
        intent.putExtra("taal", taal);
        intent.putExtra("swarMandalRepeatInterval", swarMandal.getRepeatInterval());
        ContextCompat.startForegroundService(context, intent);

        for (int index : instruments) {
            instrumentStarted[index] = true;
            setMuted(index, false);
            listener.onInstrumentStarted(index);
        }

    }

    /**
     * Uses the context passed in, and a plain startService rather than a foreground start.
     */
    public void sendStopService(Context context, int instrument) {
        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra("type", "stop");
        intent.putExtra("instrument", instrument);
        context.startService(intent);
    }

    /**
     * Slot 2 is never stopped here.
     */
    public void stopAll() {
        stopInstrument(0);
        stopInstrument(1);
        stopInstrument(3);
        stopInstrument(4);
    }

    /**
     * A slot still muted while waiting to join its partner is stopped along with it. The recursion
     * ends because each call unmutes its own slot first. Example: stopping 0 while 4 is muted
     * stops 4, and that call then finds 0 unmuted and stops nothing more.
     */
    public void stopInstrument(int instrument) {
        instrumentStarted[instrument] = false;
        setMuted(instrument, false);
        sendStopService(context, instrument);
        listener.onInstrumentStopped(instrument);

        if (instrument == 0 && isMuted(4)) {
            stopInstrument(4);

        } else if (instrument == 4 && isMuted(0)) {
            stopInstrument(0);

        }

    }

    /**
     * The flag is reset first, so it ends true only if a Bluetooth A2DP or SCO output is present
     * right now.
     */
    public void checkBluetoothDevices() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        usingBluetooth = false;

        if (audioManager != null) {

            // Only output devices are checked.
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for (AudioDeviceInfo device : devices) {
                int type = device.getType();

                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    usingBluetooth = true;
                    break;
                }

            }

        }

        // Called on the init thread, so the listener hears of it on the main thread.
        final boolean bluetooth = usingBluetooth;
        mainHandler.post(() -> listener.onBluetoothChanged(bluetooth));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A lasting or a transient loss stops playback. Any other change, such as ducking, only
        // reaches the listener.
        if ((focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) && isAnyInstrumentPlaying()) {
            stopAll();
        }

        listener.onFocusChanged(focusChange);
    }

    /**
     * Must run before unloadAllAssets in destroy, so the stream is closed before its samples are
     * released.
     */
    void teardownStream() {
        MusicEngine.getInstance().teardownAudioStreamNative();
    }

    /**
     * If start never ran, audioManager is null and the focus and device-callback steps are
     * skipped. Playing slots are stopped before the stream is torn down, and receivers are removed
     * last.
     */
    public void destroy() {
        DebugLog.logDebug("player destroy called");

        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
        }

        if (isAnyInstrumentPlaying()) {
            stopAll();
        }

        teardownStream();
        unloadAllAssets();
        unregisterReceivers();
    }

    /**
     * Releases all native samples at once and marks all five slots unloaded, so the next
     * applyPattern for a slot goes down its load branch.
     */
    public void unloadAllAssets() {
        MusicEngine.getInstance().unloadWavAssetsNative();

        for (int i = 0; i <= instrumentStarted.length - 1; i++) {
            assetsLoaded[i] = false;
        }

    }

    /**
     * Releases only this slot's samples. Other slots keep their loaded state.
     */
    public void unloadInstrument(int instrument) {
        MusicEngine.getInstance().unloadWavAssetsForInstrumentNative(instrument);
        assetsLoaded[instrument] = false;
    }

    public Raag getRaag() {
        return raag;
    }

    /**
     * Playing slots are stopped before the engine gets the new size, which is chosen for the
     * output in use now.
     */
    public void setBufferSize(int bluetoothBufferSize, int defaultBufferSize) {
        this.bluetoothBufferSize = bluetoothBufferSize;
        this.defaultBufferSize = defaultBufferSize;

        if (isAnyInstrumentPlaying()) {
            stopAll();
        }

        int bufferSizeInBursts = getBufferSize();
        MusicEngine.getInstance().updateBufferSizeInFrames(bufferSizeInBursts);
    }

    public String[] getNoteNames() {
        return noteNames;
    }

    /**
     * Must be called once before any change that loads or retunes, since it fills uniqueNotes and
     * begins stream setup. Focus loss and device changes are delivered from here on.
     */
    public void start(int referencePitch, int bluetoothBufferSize, int defaultBufferSize) {
        this.referencePitch = referencePitch;
        this.bluetoothBufferSize = bluetoothBufferSize;
        this.defaultBufferSize = defaultBufferSize;
        // applyPattern and the instrument 0 pitch code read uniqueNotes, so start must run before
        // them.
        uniqueNotes = taal.getUniqueTablaNotesFromVariations(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {

            // Asks for lasting focus on the music stream.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Registered with a main-looper handler, so device callbacks, their listener calls and
            // usingBluetooth writes happen on the main thread.
            audioManager.registerAudioDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));

        }

        initInBackground();

    }

    /**
     * Runs on its own thread: loads the samples, records whether all of them loaded, then posts
     * the result to the main thread.
     */
    class LoadTask implements Runnable {
        RhythmPlayer player;
        List notes;
        int instrument;

        LoadTask(RhythmPlayer player, List notes, int instrument) {

            this.player = player;
            this.notes = notes;
            this.instrument = instrument;
        }

        @Override
        public void run() {
            boolean allLoaded = player.loadAllAssets(notes);

            // Written before the result is posted, so by the time the listener hears of the load,
            // applyPattern already sees the new state.
            player.assetsLoaded[instrument] = allLoaded;

            player.mainHandler.post(new LoadTask.LoadResultTask(this, allLoaded));

        }

        /**
         * Runs on the main thread and ends the busy state that loadInstrument began, before
         * reporting success or failure.
         */
        class LoadResultTask implements Runnable {
            RhythmPlayer.LoadTask task;
            boolean loaded;

            LoadResultTask(RhythmPlayer.LoadTask task, boolean loaded) {
                this.task = task;
                this.loaded = loaded;
            }

            @Override
            public void run() {

                task.player.listener.onBusyChanged(false);

                if (loaded) {
                    task.player.listener.onInstrumentLoaded(task.instrument, task.notes);

                } else {

                    task.player.listener.onLoadFailed(task.instrument);
                }

            }
        }

    }

    /**
     * Runs on its own thread so that per-note tabla tuning keeps the main thread free. It carries
     * scale and tuner only for the onSettingsApplied report.
     */
    class PitchTask implements Runnable {
        RhythmPlayer player;
        int instrument;
        float cents;
        int scale;
        int pitchTuner;

        PitchTask(RhythmPlayer player, int instrument, float cents, int scale, int pitchTuner) {
            this.player = player;
            this.instrument = instrument;
            this.cents = cents;
            this.scale = scale;
            this.pitchTuner = pitchTuner;
        }

        @Override
        public void run() {
            // Slot 0 is tuned note by note, and only for notes without a code. Every other slot is
            // tuned as a whole.
            if (instrument == 0) {
                player.setTablaPitch(cents);
            } else {
                MusicEngine.getInstance().setPitch(instrument, cents);
            }

            player.mainHandler.post(new PitchTask.PitchDoneTask(this));

        }

        /**
         * Runs on the main thread: ends the busy state, reports the applied settings, then replays
         * the slot if setInstrumentValues had stopped it.
         */
        class PitchDoneTask implements Runnable {
            PitchTask task;

            PitchDoneTask(PitchTask task) {
                this.task = task;
            }

            @Override
            public void run() {

                task.player.listener.onBusyChanged(false);

                 task.player.listener.onSettingsApplied(task.scale, task.pitchTuner, task.instrument);

                if (task.player.restartPending[task.instrument]) {
                    task.player.play(task.instrument);
                }

            }

        }

    }

    /**
     * Queries the current outputs without changing usingBluetooth. The removal callback uses it to
     * see whether another Bluetooth output is still present.
     */
    public boolean hasBluetoothOutput() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager == null) {
            return false;

        } else {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }

            return false;
        }

    }

    /**
     * Reflects the last check at stream setup or the last device callback, not a fresh query.
     */
    public boolean isBluetoothActive() {
        return usingBluetooth;
    }


}
