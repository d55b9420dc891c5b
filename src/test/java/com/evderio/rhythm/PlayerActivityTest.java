/*
 * Runs the player screen end to end under Robolectric. open() launches the listing as a store
 * install, waits for the samples to unpack, taps the first row and builds the player from the
 * intent the listing started. The helpers click views, press dialog buttons by their label, pass
 * the service intents the player started to a single MusicService, and build the screens the
 * player launched before handing their results back. After each step they idle the main looper,
 * and settle() also waits for worker threads. Assertions compare the screen with the per-taal
 * InstrumentSettings and with private fields of the audio engine, which are read by reflection.
 */
package com.evderio.rhythm;

import static android.os.Looper.getMainLooper;
import static com.evderio.rhythm.SettingsActivityTest.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import com.evderio.music.MusicEngine;
import com.evderio.rhythm.custom.MyRecyclerView;
import com.evderio.rhythm.helper.PickerView;
import com.evderio.rhythm.model.Raag;
import com.evderio.rhythm.model.Taal;
import com.evderio.rhythm.service.MusicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.instrument.PercussionInstrument;
import app.instrument.RhythmPlayer;
import app.ui.AppPrefs;
import app.ui.InstrumentSettings;
import app.ui.SessionStore;
import base.ListingPagerAdapter;

/**
 * The qualifiers give every test the same 360x800 dp screen, so views inflate and list rows are
 * laid out before they are clicked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept after open() so the favourites test can pause the listing and resume it behind the
     * player.
     */
    private ActivityController<ListingActivity> listing;
    /**
     * Tests that rebuild the player store the new controller here, so close() tears down whichever
     * player is current.
     */
    private ActivityController<PlayerActivity> controller;
    /**
     * The intent of the screen the player last started; receiveResult needs it to route a result
     * back to the player.
     */
    private Intent launched;
    private PlayerActivity player;
    private Taal taal;
    /**
     * The size of the raags list in the intent, which the raag picker must match.
     */
    private int raagCount;
    /**
     * Null until runServices sees its first intent; that intent creates the service, and the same
     * instance handles every later intent, as a running service would.
     */
    private ServiceController<MusicService> service;

    /**
     * A store install opens the listing, which unpacks the samples; the first free taal is then
     * tapped and the player it starts is opened.
     */
    private void open(boolean keepSamples) {
        // Sets the store package as installer before the listing is built, so the listing behaves
        // as it does for a store install.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        listing = Robolectric.buildActivity(ListingActivity.class).setup();
        // Extraction runs off the main thread, so this polls until the flag is saved.
        waitFor(() -> AppPrefs.isFileExtracted(app, "samples.zip"));
        // With keepSamples false, the tabla samples are deleted after extraction, which sends the
        // player down its missing-files path.
        if (!keepSamples) delete(new File(app.getFilesDir(), "samples/tabla"));
        // Gives the listing's delayed posts a second to run, so the pager's list has rows before
        // one is clicked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = SettingsActivityTest.find(listing.get().findViewById(R.id.viewPager), MyRecyclerView.class);
        // Row 0 is clicked; the 300 ms idle below lets any delayed click handling run before the
        // started intent is read.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent intent = shadowOf(listing.get()).getNextStartedActivity();
        // The listing first asks for the notification permission.
        while (!intent.hasExtra("taal")) intent = shadowOf(listing.get()).getNextStartedActivity();
        // The taal and raag count are read from the same intent the player gets, so the assertions
        // compare against exactly what it was given.
        taal = intent.getParcelableExtra("taal");
        raagCount = intent.getParcelableArrayListExtra("raags").size();
        // settle() follows because the player loads samples on worker threads behind a progress
        // dialog.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        settle();
    }

    @After
    public void close() {
        // Nothing to close when a test failed before open() built a player.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds of real time, and idles the main
     * looper between polls so callbacks posted by worker threads run. The final assert fails the
     * test if the condition never became true.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the engine's worker threads finish: the player shows its progress dialog while they run. */
    private static void settle() {
        shadowOf(getMainLooper()).idle();
        // Done once no ProgressDialog is still showing; dialogs shown and dismissed earlier do not
        // count.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children are removed first, since a directory is only removed once empty.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** Hands every intent the player sent to the music service, as the system would. */
    private List<Intent> runServices() {
        List<Intent> sent = new ArrayList<>();
        Intent intent;
        // Drains the started-service queue in order, so the first intent in the returned list is
        // the first one the player sent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            sent.add(intent);
            if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
            // The start id is the count so far (1, 2, 3, …), as the system numbers start requests.
            service.withIntent(intent).startCommand(0, sent.size());
        }
        shadowOf(getMainLooper()).idle();
        return sent;
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        // Only the main looper is idled; next() and press() also wait for worker threads through
        // settle().
        shadowOf(getMainLooper()).idle();
    }

    private void next(int pickerId) {
        // Each picker holds its own next button, so the search starts from the picker's view.
        player.findViewById(pickerId).findViewById(R.id.picker_next).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** The latest dialog shown that holds the text (progress dialogs come and go meanwhile). */
    private static Dialog dialog(String holding) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back, so a dialog reopened later wins over an older one
        // with the same title.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (text(shown.get(i).getWindow().getDecorView()).contains(holding)) return shown.get(i);
        }
        throw new AssertionError("no dialog with " + holding);
    }

    private static String text(View view) {
        // Collects each TextView's text followed by "|", depth first. A dialog showing "Tabla
        // Tempo", a button "+" and a value "+1" yields "Tabla Tempo|+|+1|", so searching for
        // "|+1|" matches only a whole view showing +1.
        String text = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** Clicks the button with the given label in the dialog that holds the text. */
    private static void press(String holding, String label) {
        Button button = findButton(dialog(holding).getWindow().getDecorView(), label);
        // The label is the assertion message, so a missing button is named in the failure.
        assertNotNull(label, button);
        button.performClick();
        settle();
    }

    private static Button findButton(View view, String label) {
        // Matching ignores case, so the label "Save" also finds a button that shows "SAVE".
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(label)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Builds the screen the player started, as the system would. */
    private <T extends Activity> T screen(Class<T> type) {
        // The intent is stored so that back() can return the screen's result for it.
        launched = shadowOf(player).getNextStartedActivity();
        T screen = Robolectric.buildActivity(type, launched).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    /** Presses back on the screen and hands its result to the player. */
    private void back(ComponentActivity screen) {
        screen.getOnBackPressedDispatcher().onBackPressed();
        // Passes the code and data the screen set on back, so the player's result handler runs as
        // it would after the system closed the screen.
        shadowOf(player).receiveResult(launched, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    /** Taps the row of the screen's list that shows the text. */
    private static void tap(Activity screen, int listId, String shown) {
        RecyclerView list = screen.findViewById(listId);
        // Only rows currently laid out are searched, and every matching row is clicked, not just
        // the first.
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(shown)) list.getChildAt(i).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** What the audio engine holds per instrument. */
    private static <T> T engine(String name) {
        // Reads a private field of the MusicEngine singleton by name; the caller's target type
        // fixes T, so a wrong type fails with a cast error at the call.
        return ReflectionHelpers.getField(MusicEngine.getInstance(), name);
    }

    private Raag engineRaag() {
        // Reads the player's private audioEngine, which holds the raag it is playing.
        return ((RhythmPlayer) ReflectionHelpers.getField(player, "audioEngine")).getRaag();
    }

    private InstrumentSettings saved() {
        // Each call builds a new InstrumentSettings, so it shows what has been saved up to that
        // moment.
        return new InstrumentSettings(app, taal.getName());
    }

    @Test
    public void openingTaalStartsEngineAndFillsScreen() {
        open(true);
        assertEquals(taal.getVariations().size(), ((PickerView) player.findViewById(R.id.taalVariantPicker)).getItems().size());
        assertEquals(raagCount, ((PickerView) player.findViewById(R.id.raagPicker)).getItems().size());
        // The direction picker has two entries and the scale options picker has eight.
        assertEquals(2, ((PickerView) player.findViewById(R.id.arohaPicker)).getItems().size());
        assertEquals(8, ((PickerView) player.findViewById(R.id.scaleoptionsPicker)).getItems().size());
        assertFalse(((PickerView) player.findViewById(R.id.manjeeraPicker)).getItems().isEmpty());
        assertEquals(player.getResources().getQuantityString(R.plurals.laya_count, taal.getVariations().size(), taal.getVariations().size()), text(R.id.taalInfo));
        assertEquals(player.getResources().getQuantityString(R.plurals.raag_count, raagCount, raagCount), text(R.id.swarMandalInfo));
        // The session name shown is the one stored for this taal.
        assertEquals(saved().getSessionName(), text(R.id.lastRefPitchText));
        assertEquals(View.GONE, player.findViewById(R.id.tuningNoticeText).getVisibility());
        // The manjeera is built disabled, so its layout hides.
        assertEquals(View.GONE, player.findViewById(R.id.manjeeraLayout).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.tablaLayout).getVisibility());
        // Loaded samples lead to the engine applying the variation's tempo and the default volume.
        assertEquals(player.getString(R.string.bpm, taal.getVariation(0).getTempo()), text(R.id.resetTablaTempoBtn));
        assertEquals(player.getString(R.string.percent, 60), text(R.id.resetTablaVolumeBtn));
        // The taal's matras are split over two indicator rows, so their combined child count
        // equals the matra count.
        assertEquals(taal.getMatra(), ((ViewGroup) player.findViewById(R.id.upperBeatIndicator)).getChildCount()
                + ((ViewGroup) player.findViewById(R.id.lowerBeatIndicator)).getChildCount());
    }

    @Test
    public void playStartsSwitchedOnInstrumentsAndBeatsMoveDisplay() {
        open(true);
        // Clicking the switches toggles them: tanpura goes off and swar mandal comes on, and both
        // are saved at once.
        player.findViewById(R.id.tanpuraInstrumentSwitch).performClick();
        player.findViewById(R.id.swarMandalInstrumentSwitch).performClick();
        assertFalse(saved().isTanpuraMasterPlay());
        assertTrue(saved().isSwarMandalMasterPlay());

        click(R.id.playPauseButton);
        Intent play = runServices().get(0);
        assertEquals("master_play", play.getStringExtra("type"));
        // Only switched-on instruments are sent: index 0 (tabla, on by default) and index 3 (swar
        // mandal); tanpura at index 1 is left out.
        assertArrayEquals(new int[]{0, 3}, play.getIntArrayExtra("instruments"));
        assertTrue(MusicEngine.getInstance().isPlaying(0));
        assertEquals(player.getString(R.string.stop_constant_playback), text(R.id.playPauseButton));

        // The first sam starts counting; the second completes a repeat.
        ViewGroup upper = player.findViewById(R.id.upperBeatIndicator);
        // Steps 100 ms at a time, up to 200 steps (20 s of looper time), until a repeat is
        // counted; at the fourth step (400 ms) one of the first two beat cells must be
        // highlighted.
        for (int i = 0; i < 200 && !text(R.id.repeatCountTextView).equals("1"); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            if (i == 3) assertTrue(upper.getChildAt(0).isSelected() || upper.getChildAt(1).isSelected());
        }
        assertEquals("1", text(R.id.repeatCountTextView));
        assertEquals("1", text(R.id.cycleCountTextView));
        // The first beat cell shows the first word of the variation's bol.
        assertEquals(taal.getVariation(0).getBol().split(" ")[0], ((TextView) upper.getChildAt(0)).getText().toString());

        click(R.id.playPauseButton);
        runServices();
        assertFalse(MusicEngine.getInstance().isPlaying(0));
        assertFalse(MusicEngine.getInstance().isPlaying(3));
        assertEquals(player.getString(R.string.start_continuous_playback), text(R.id.playPauseButton));
    }

    @Test
    public void instrumentButtonPlaysAloneFocusLossAndBackStop() {
        open(true);
        click(R.id.tablaPlayButton);
        Intent play = runServices().get(0);
        // A single instrument's button sends "play" rather than "master_play", and only that
        // instrument starts.
        assertEquals("play", play.getStringExtra("type"));
        assertTrue(MusicEngine.getInstance().isPlaying(0));
        assertFalse(MusicEngine.getInstance().isPlaying(1));

        click(R.id.tablaPlayButton);
        runServices();
        assertFalse(MusicEngine.getInstance().isPlaying(0));

        click(R.id.tanpuraPlayButton);
        runServices();
        assertTrue(MusicEngine.getInstance().isPlaying(1));
        // Another app taking the audio focus stops all.
        shadowOf((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        runServices();
        assertFalse(MusicEngine.getInstance().isPlaying(1));

        click(R.id.tanpuraPlayButton);
        runServices();
        // Back while the tanpura plays stops it and finishes the player.
        player.getOnBackPressedDispatcher().onBackPressed();
        runServices();
        assertFalse(MusicEngine.getInstance().isPlaying(1));
        assertTrue(player.isFinishing());
    }

    @Test
    public void dialogsChangeEngineAndPersist() {
        open(true);
        int tempo = taal.getVariation(0).getTempo();
        click(R.id.resetTablaTempoBtn);
        // "+" raises the tempo by one bpm, and the new value is saved while the dialog is still
        // open.
        press("Tabla Tempo", "+");
        assertEquals(player.getString(R.string.bpm, tempo + 1), text(R.id.resetTablaTempoBtn));
        assertEquals(tempo + 1, saved().getTablaTempo(taal.getVariation(0).getName(), -1));
        // Taps half a second apart give 120 bpm.
        press("Tabla Tempo", "Tap");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        press("Tabla Tempo", "Tap");
        press("Tabla Tempo", "Save");
        assertEquals(120, saved().getTablaTempo(taal.getVariation(0).getName(), -1));

        click(R.id.resetTanpuraVolumeBtn);
        // The tanpura volume starts at 30; "-" saves 29 at once, and Cancel restores the value the
        // dialog opened with.
        press("Tanpura Volume", "-");
        assertEquals(player.getString(R.string.percent, 29), text(R.id.resetTanpuraVolumeBtn));
        assertEquals(29, saved().getTanpuraVolume());
        press("Tanpura Volume", player.getString(android.R.string.cancel));
        assertEquals(30, saved().getTanpuraVolume());

        click(R.id.resetSwarMandalPitchBtn);
        press("Swar Mandal Pitch Tuner", "+");
        // The tuner dialog itself shows +1 as a whole value, not only the button behind it.
        assertTrue(text(dialog("Swar Mandal Pitch Tuner").getWindow().getDecorView()).contains("|+1|"));
        assertEquals(player.getString(R.string.cent, 1), text(R.id.resetSwarMandalPitchBtn));
        assertEquals(1, saved().getSwarMandalPitchShiftCents());
    }

    @Test
    public void pickersApplyAndPersistLockedOnesOpenPremium() {
        open(true);
        // The second raag becomes saved position 1, and the second direction becomes saved type
        // index 1.
        next(R.id.raagPicker);
        assertEquals(1, saved().getSwarMandalRaagPosition());
        next(R.id.arohaPicker);
        assertEquals(1, saved().getSwarMandalTypeIndex());
        // The stored direction is what plays after a raag change and on the next start.
        next(R.id.raagPicker);
        assertEquals(1, engineRaag().getSelectedNotesType());
        next(R.id.scaleoptionsPicker);
        // The second scale option is saved as a repeating interval of 10.
        assertEquals(10, saved().getSwarMandalRepeatingInterval());
        PickerView manjeera = player.findViewById(R.id.manjeeraPicker);
        // Only taken when the manjeera has more than one variation, so a taal with one option
        // skips this check.
        if (manjeera.getItems().size() > 1) {
            next(R.id.manjeeraPicker);
            assertEquals(1, saved().getManjeeraVariation(taal.getName()));
        }
        // Only taken for a taal with several variations; the tempo button then shows the second
        // variation's tempo.
        if (taal.getVariations().size() > 1) {
            next(R.id.taalVariantPicker);
            assertEquals(1, saved().getTablaVariation(taal.getName()));
            assertEquals(player.getString(R.string.bpm, taal.getVariation(1).getTempo()), text(R.id.resetTablaTempoBtn));
        }

        next(R.id.scalePicker);
        // dialog() throws when no shown dialog holds the text, so these lines assert that the
        // locked entry opened the prompt for more.
        dialog("more scales");
        assertEquals(6, saved().getScalePosition());
        next(R.id.tanpuraPicker);
        dialog("more tanpura");
        assertEquals(0, saved().getTanpuraPosition());

        click(R.id.samButton);
        assertTrue(saved().isSamEnabled());
        assertEquals("Tabla Sam: Enabled", ShadowToast.getTextOfLatestToast());

        // Rebuilds the player from the same intent, so the check below reads the direction loaded
        // on a fresh start.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(PlayerActivity.class, controller.getIntent()).setup();
        player = controller.get();
        settle();
        assertEquals(1, engineRaag().getSelectedNotesType());
    }

    @Test
    public void starAddsAndRemovesFavouriteListingFollows() {
        open(true);
        // Behind the player, the listing shows its Favourites tab.
        ((ViewPager2) listing.get().findViewById(R.id.viewPager)).setCurrentItem(1);
        // Paused here so the listing reloads its favourites when resumed after the star is
        // clicked.
        listing.pause();
        Menu menu = new RoboMenu(player);
        // The player adds its star item with id 1 to the menu it prepares; its action view takes
        // the clicks.
        player.onPrepareOptionsMenu(menu);
        View star = menu.findItem(1).getActionView();
        star.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppPrefs.getFavTaals(app).contains(taal.getName()));
        listing.resume();
        ViewPager2 pages = listing.get().findViewById(R.id.viewPager);
        RecyclerView favourites = ((ListingPagerAdapter) pages.getAdapter()).getFragment(1).requireView().findViewById(R.id.mRecyclerTaals);
        assertEquals(1, favourites.getAdapter().getItemCount());
        // The tab label carries the favourites count.
        assertEquals("Favourites (1)", ((TabLayout) listing.get().findViewById(R.id.tabLayout)).getTabAt(1).getText().toString());
        star.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AppPrefs.getFavTaals(app).contains(taal.getName()));
    }

    @Test
    public void settingsReturnRetunesForA4AndResizesBuffers() {
        open(true);
        // A bayan scale is saved before settings returns, so the check can show it is kept while
        // the tuning changes.
        saved().setTablaBayanScalePosition(3);
        // Cloned so the old pitches remain even if the engine updates its array in place.
        float[] before = ((float[]) engine("pitch")).clone();
        // Menu item 2 starts the settings screen, and its intent is kept for the result below.
        shadowOf(player).clickMenuItem(2);
        launched = shadowOf(player).getNextStartedActivity();
        // Settings saves 432 Hz and a buffer size, and returns that both changed.
        AppPrefs.setA4Tuning(app, 432);
        AppPrefs.setAudioBufferNonBT(app, 64);
        shadowOf(player).receiveResult(launched, Activity.RESULT_OK,
                new Intent().putExtra("a4TuningChanged", true).putExtra("bufferSizeChanged", true));
        settle();
        assertEquals(View.VISIBLE, player.findViewById(R.id.tuningNoticeText).getVisibility());
        // The bayan keeps its own scale and only takes the new tuning.
        assertEquals("Bayan: A#", text(R.id.bayanText));
        assertEquals(3, saved().getTablaBayanScalePosition());
        float[] pitch = engine("pitch");
        // Indices 1 to 3 shift by 1200·log2(432/440), about −31.77 cents, from their old values.
        for (int i = 1; i <= 3; i++) assertEquals(before[i] + 1200 * Math.log(432 / 440.0) / Math.log(2), pitch[i], 0.01);
        assertEquals(64, (int) engine("bufferSize"));
    }

    @Test
    public void instrumentSettingsResultsApplyToPlayer() {
        open(true);
        // The tabla tuner retunes the sam too, and a playing tabla resumes at its new pitch.
        click(R.id.tablaPlayButton);
        runServices();
        // Index 2 holds the sam's pitch; one "+" in the tabla tuner must raise it by one cent.
        float sam = ((float[]) engine("pitch"))[2];
        click(R.id.resetTablaPitchBtn);
        press("Tabla Pitch Tuner", "+");
        runServices();
        // The tabla keeps playing through the retune.
        assertTrue(MusicEngine.getInstance().isPlaying(0));
        assertEquals(sam + 1, ((float[]) engine("pitch"))[2], 0.01);
        click(R.id.tablaPlayButton);
        runServices();

        click(R.id.samSettingsButton);
        InstrumentSettingsActivity tabla = screen(InstrumentSettingsActivity.class);
        tap(tabla, R.id.recyclerView, "Bayan Scale");
        // pick selects an entry by index in the list dialog the tapped row opens: 3 for the bayan
        // scale and 2 for the sam instrument.
        pick(3);
        tap(tabla, R.id.recyclerView, "Sam Instrument");
        pick(2);
        tap(tabla, R.id.recyclerView, "Sam Volume");
        press("Sam Volume", "+");
        press("Sam Volume", "Save");
        back(tabla);
        assertEquals("Bayan: A#", text(R.id.bayanText));
        // The stopped tabla stays stopped when the bayan is retuned.
        runServices();
        assertFalse(MusicEngine.getInstance().isPlaying(0));
        // The engine's sam slot takes the saved sam volume.
        assertEquals(saved().getSamVolume(), ((int[]) engine("volume"))[2]);
        click(R.id.samSettingsButton);
        // The next settings launch carries the chosen sam instrument.
        assertEquals("STICK", ((PercussionInstrument) shadowOf(player).getNextStartedActivity().getParcelableExtra("sam")).getSelectedName());
        // The tabla tuner keeps the bayan in its own scale.
        click(R.id.resetTablaPitchBtn);
        press("Tabla Pitch Tuner", "+");
        assertEquals("Bayan: A#", text(R.id.bayanText));

        click(R.id.tanpuraSettingsButton);
        InstrumentSettingsActivity tanpura = screen(InstrumentSettingsActivity.class);
        tap(tanpura, R.id.recyclerView, "Pattern");
        pick(1);
        tap(tanpura, R.id.recyclerView, "String 4");
        press("String 4 Volume", "-");
        press("String 4 Volume", "Save");
        back(tanpura);
        // The 6 beat pattern ends on beat 6; its 4th note sounds at string 4's volume.
        assertEquals(6 * 480, ((float[][]) engine("eventTicks"))[1][4], 0);
        // The event string ends with "-<string 4 volume>-0", so the saved volume reaches the
        // engine.
        assertTrue(((String[][]) engine("events"))[1][3].endsWith("-" + saved().getTanpuraStringVolume(4) + "-0"));
    }

    @Test
    public void editedSwarsAreSavedAndPlayed() {
        open(true);
        click(R.id.swarMandalSettingsButton);
        SwarEditorActivity editor = screen(SwarEditorActivity.class);
        Raag raag = launched.getParcelableExtra("raag");
        List<String> swars = raag.getSwars();
        // The swar mandal's event list has one entry more than the raag has swars.
        assertEquals(swars.size() + 1, ((String[][]) engine("events"))[3].length);
        ((RecyclerView) editor.findViewById(R.id.swar_list)).getChildAt(0).findViewById(R.id.pickerClear).performClick();
        back(editor);
        // The aroha is saved without the first swar, joined by spaces; for swars S R G it saves "R
        // G".
        assertEquals(String.join(" ", swars.subList(1, swars.size())), saved().getRaagAroha(raag.getName()));
        assertEquals(swars.size(), ((String[][]) engine("events"))[3].length);
    }

    @Test
    public void selectedSessionIsUsedByThePlayer() {
        open(true);
        String current = saved().getSessionName();
        // A second session holds tabla volume 25, while the selected session stays the current
        // one.
        SessionStore.create(app, taal.getName(), "Evening").setValue("TablaVolume", 25);
        SessionStore.saveSelected(app, taal.getName(), current);
        click(R.id.sessionSettingsButton);
        // Opening the sessions screen finishes the player.
        assertTrue(player.isFinishing());
        SessionActivity sessions = screen(SessionActivity.class);
        // The old player is torn down before a session is chosen, so the rebuilt one loads the new
        // selection.
        controller.pause().stop().destroy();
        tap(sessions, R.id.sessionRecyclerView, "Evening");
        sessions.getOnBackPressedDispatcher().onBackPressed();
        // Back on the sessions screen starts the player; it is built from that intent.
        controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(sessions).getNextStartedActivity()).setup();
        player = controller.get();
        settle();
        assertEquals("Evening", text(R.id.lastRefPitchText));
        assertEquals(player.getString(R.string.percent, 25), text(R.id.resetTablaVolumeBtn));
    }

    @Test
    public void missingSamplesLeadToSettings() {
        open(false);
        ((AlertDialog) dialog("Some files are missing")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }
}
