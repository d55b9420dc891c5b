/*
 * Drives RhythmPlayer against the real samples under Robolectric, recording every listener call as
 * a string in calls. setUp unpacks the sample zip into the files folder, builds a player for one
 * taal and five instruments and waits for onReady; each test then selects an instrument, plays it
 * and runs MusicService by hand on the queued start intents. Time moves only when idle advances
 * the main looper, so beat and repeat counts are checked against exact elapsed milliseconds.
 */
package app.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evderio.rhythm.model.Raag;
import com.evderio.rhythm.model.Taal;
import com.evderio.rhythm.model.TaalVariation;
import com.evderio.rhythm.service.MusicService;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The engine side of the player: RhythmPlayer loading samples, its intents run by MusicService,
 * the engine's beats and the service's broadcasts coming back to the listener. The listener does
 * what PlayerActivity does with loaded samples: hands them over and applies the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RhythmPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write so calls can be appended while await and values stream over the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private RhythmPlayer player;
    private ServiceController<MusicService> service;
    /**
     * Increasing start id given to each startCommand, as the system would.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("samples.zip"))) {
            // Each entry's bytes are copied from the zip stream itself, which ends at the entry's
            // end; mkdirs first creates nested sample folders.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(app.getFilesDir(), entry.getName());
                file.getParentFile().mkdirs();
                Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Taal taal = new Taal("Teentaal", 16);
        taal.addVariation(new Gson().fromJson("{\"name\":\"Theka\",\"filename\":\"teentaal_theka.json\"}", TaalVariation.class));
        // A dynamic proxy answers every PlayerListener method, recording "name[args]", e.g.
        // "onBeatChanged[3]", or just the name when there are no arguments, and returning null.
        RhythmPlayer.PlayerListener listener = (RhythmPlayer.PlayerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{RhythmPlayer.PlayerListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    if (method.getName().equals("onInstrumentLoaded")) {
                        // Does what the activity does on load: hand the events to the player, then
                        // apply that instrument's settings; args[0] is the instrument index.
                        player.setEventsForInstrument((Integer) args[0], (List) args[1]);
                        player.applySettings((Integer) args[0]);
                    }
                    return null;
                });
        // Tabla at 240 bpm, swar mandal at 600 bpm repeating every 2 seconds.
        player = new RhythmPlayer(app, taal, new RhythmConfig(0, 0), new Raag("Bhupali", "S R G", "G R S"),
                new TablaInstrument(240, 80, 6, 0, 0, 6), new TanpuraInstrument(60, 80, 6, 0),
                new PercussionInstrument(240, 80, 6, 0, 0, false), new SwarmandalInstrument(600, 80, 6, 0, 2),
                new ManjeeraRhythm(240, 80, 6, 0, 0, false), listener);
        player.start(440, 4, 2);
        await("onReady");
    }

    @After
    public void tearDown() {
        player.destroy();
    }

    @Test
    public void tablaBeatsFollowTheEngineUntilTheNotificationStopsAll() throws Exception {
        // Selecting variation 0 loads the tabla, index 0, which shows up as a call starting
        // "onInstrumentLoaded[0".
        player.setVariation(0);
        await("onInstrumentLoaded[0");
        player.play(0);
        // play only queues a service intent; runService delivers it.
        runService();
        // 16 beats of 250 ms, then the sam again.
        idle(4100);
        // Beat 1 comes at 0 ms and the sam again at 4000 ms, so 4100 ms yields seventeen values.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 1]", values("onBeatChanged").toString());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Firing the first action of the foreground notification must stop every instrument.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        idle(0);
        assertFalse(player.isAnyInstrumentPlaying());
        // The stop reaches the service as another queued intent, after which the service stops
        // itself.
        runService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        idle(1000);
        // Another second adds no beats, so the count stays at the seventeen seen before.
        assertEquals(17, values("onBeatChanged").size());
    }

    @Test
    public void swarMandalRunsRepeatAfterTheCountedInterval() throws Exception {
        // Setting the current raag again makes the player load the swar mandal, index 3.
        player.setRaag(player.getRaag());
        await("onInstrumentLoaded[3");
        player.play(3);
        runService();
        // A run of 3 notes and 12 beats at 600 bpm lasts 1.5 s; then the count goes 1, 2 and the
        // next run (3 s to 4.5 s) starts the count again.
        idle(5500);
        assertEquals("[1, 2, 1]", values("onRepeat").toString());
    }

    @Test
    public void manualSwarMandalRunStopsWhenItEnds() throws Exception {
        player.setRaag(player.getRaag());
        await("onInstrumentLoaded[3");
        // -1 turns off automatic repeats, so one run plays and then the instrument stops by
        // itself.
        player.setRepeatInterval(-1);
        player.play(3);
        runService();
        idle(1000);
        assertTrue(player.isInstrumentPlaying(3));
        // 2.5 s in total passes the 1.5 s run, so the player must have ended it and reported
        // onInstrumentStopped[3].
        idle(1500);
        assertFalse(player.isInstrumentPlaying(3));
        assertTrue(calls.contains("onInstrumentStopped[3]"));
        // With nothing playing, the pending intent makes the service stop itself.
        runService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private void await(String call) throws InterruptedException {
        // Polls for about 5 s at most, 500 real sleeps of 10 ms, idling the looper each time so
        // posted callbacks run; matching is by prefix so trailing arguments can be left out.
        for (int i = 0; i < 500 && calls.stream().noneMatch(c -> c.startsWith(call)); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(call, calls.stream().anyMatch(c -> c.startsWith(call)));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> values(String call) {
        // Keeps only the bracketed argument text, e.g. "onBeatChanged[12]" gives "12"; the "[" in
        // the prefix keeps argument-less calls and longer names out.
        return calls.stream().filter(c -> c.startsWith(call + "["))
                .map(c -> c.substring(call.length() + 1, c.length() - 1)).collect(Collectors.toList());
    }

    /** Runs the intents RhythmPlayer sent in one service, as the system does. */
    private void runService() {
        // The first intent creates the service; later ones go to the same instance, as with one
        // running service.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(MusicService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
