/*
 * Robolectric tests for SettingsActivity, driven through its settings list. Each test finds a row
 * by its key, clicks it, then either answers the dialog the row opens or reads the intent the row
 * starts. It then checks the values stored in AppPrefs and the text the row shows. The helpers act
 * on the live view tree and idle the main looper after acting, so posted layout and dialog
 * callbacks run before the assertions. The battery test also uses the controller field to pause
 * and resume the activity.
 */
package com.evderio.rhythm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import adapter.CheckListAdapter;
import app.ui.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity,
     * already taken through create, start and resume by setup().
     */
    private final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    private final SettingsActivity activity = controller.get();

    /** The row of the given key, scrolled into view. */
    private View row(String key) {
        RecyclerView list = activity.findViewById(R.id.scrollable);
        // indexOfName maps the key to an adapter position. The scroll and the 100 ms idle let
        // RecyclerView lay out that row; otherwise findViewHolderForAdapterPosition returns null
        // for a row that is off screen.
        int position = ((CheckListAdapter) list.getAdapter()).indexOfName(key);
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first search that returns the first view of the type in child order, counting the root
     * itself, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the button with the given text in the latest dialog. */
    static void press(String text) {
        // Searches only the most recently shown dialog. The idle runs the work the click handler
        // posts, so the caller sees its effect at once.
        press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        shadowOf(getMainLooper()).idle();
    }

    private static boolean press(View view, String text) {
        // Matches the whole text exactly. A matching view whose performClick returns false does
        // not stop the search, so later matches in child order still get a try.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (press(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Taps the given row of the latest dialog's list. */
    static void pick(int position) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Passes a null view with the same number as both position and id, so the list's item
        // listener sees the tapped index.
        list.performItemClick(null, position, position);
        shadowOf(getMainLooper()).idle();
    }

    private Intent back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Fails here if leaving did not set RESULT_OK, before any extra is read.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void togglesAreSavedAndVersionShown() {
        // Starts from the stored values rather than assumed defaults, so the test holds whatever
        // the defaults are; one click on each row must invert its value.
        boolean vibrate = AppPrefs.isVibrateSettings(activity);
        boolean sort = AppPrefs.isSortSettings(activity);
        boolean awake = AppPrefs.isAwakeEnabled(activity);
        boolean subBeat = AppPrefs.isSubBeatSettings(activity);
        boolean delay = AppPrefs.isBluetoothBeatDelay(activity);
        for (String key : new String[]{"vibrate", "sort", "awake", "subbeat", "bluetooth_beat_delay"}) {
            row(key).performClick();
        }
        assertEquals(!vibrate, AppPrefs.isVibrateSettings(activity));
        assertEquals(!sort, AppPrefs.isSortSettings(activity));
        assertEquals(!awake, AppPrefs.isAwakeEnabled(activity));
        assertEquals(!subBeat, AppPrefs.isSubBeatSettings(activity));
        assertEquals(!delay, AppPrefs.isBluetoothBeatDelay(activity));

        // Rows scrolled out and back keep their state and save nothing else.
        TextView version = row("version").findViewById(R.id.checkItemSubtitle);
        assertTrue(version.getText().toString().startsWith("Version: "));
        assertEquals(!vibrate, ((CheckBox) row("vibrate").findViewById(R.id.checkItemBox)).isChecked());
        assertEquals(!vibrate, AppPrefs.isVibrateSettings(activity));
    }

    @Test
    public void backReportsTuningAndBufferChanges() {
        row("a4_tuning").performClick();
        // Second entry of the tuning list; after Save the expected store is 432 and the row's
        // extra text is "432 Hz".
        pick(1);
        press("Save");
        assertEquals(432, AppPrefs.getA4Tuning(activity));
        assertEquals("432 Hz", ((TextView) row("a4_tuning").findViewById(R.id.checkItemExtra)).getText().toString());

        row("audio_buffer").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Spinner position 4 is expected to store 64 for the Bluetooth buffer and 32 for the other
        // one once Save is pressed.
        find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(4);
        press("Save");
        assertEquals(64, AppPrefs.getAudioBufferBT(activity));
        assertEquals(32, AppPrefs.getAudioBufferNonBT(activity));

        Intent result = back();
        assertTrue(result.getBooleanExtra("bufferSizeChanged", false));
        assertTrue(result.getBooleanExtra("a4TuningChanged", false));

        // A second, untouched activity. getBooleanExtra is given true as the default, so
        // assertFalse proves both flags are written as false rather than left out.
        SettingsActivity unchanged = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        unchanged.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(shadowOf(unchanged).getResultIntent().getBooleanExtra("a4TuningChanged", true));
        assertFalse(shadowOf(unchanged).getResultIntent().getBooleanExtra("bufferSizeChanged", true));
    }

    @Test
    public void beatDelayTimeIsSavedOnSave() {
        int delay = AppPrefs.getBluetoothBeatDelayMs(activity);
        row("bluetooth_beat_delay_ms").performClick();
        // "+" only changes the dialog's value. The store keeps the old number until Save, which
        // then writes the old value plus one, shown as the row's extra text.
        press("+");
        assertEquals(delay, AppPrefs.getBluetoothBeatDelayMs(activity));
        press("Save");
        assertEquals(delay + 1, AppPrefs.getBluetoothBeatDelayMs(activity));
        assertEquals(String.valueOf(delay + 1), ((TextView) row("bluetooth_beat_delay_ms").findViewById(R.id.checkItemExtra)).getText().toString());
    }

    @Test
    public void themeChoiceIsSavedAndApplied() {
        row("app_theme").performClick();
        pick(1);
        assertEquals("Light", AppPrefs.getAppTheme(activity));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static, process-wide state, so it is put back to follow-system
        // to keep it from leaking into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void rowsOpenTheirIntents() {
        String[][] rows = {
                {"rate", "market://details?id=" + activity.getPackageName()},
                {"fb", "fb://page/000000000000000"},
                {"privacy", "http://website.example/rhythm-tabla-tanpura-privacy-policy/"},
                {"more_apps", "market://search?q=pub:Example Publisher"},
        };
        for (String[] expected : rows) {
            row(expected[0]).performClick();
            // getNextStartedActivity removes the intent from Robolectric's queue, so each pass of
            // the loop reads only the intent its own click started.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(expected[1], intent.getData().toString());
        }

        row("mail").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail row starts a chooser; the ACTION_SEND intent it wraps sits under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(" Android | v"));
    }

    @Test
    public void batteryRowFollowsTheSystemSetting() {
        row("battery").performClick();
        // While the app is still under battery optimisation, the row opens the system's exemption
        // list.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        // The pause and resume cycle is what makes the row pick up the new power state; its title
        // is expected to change afterwards.
        controller.pause().resume();
        View battery = row("battery");
        assertEquals("Battery Optimisation: Disabled", ((TextView) battery.findViewById(R.id.checkItemTitle)).getText().toString());
        battery.performClick();
        // Once optimisation is off, clicking the row starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rebuildUnpacksTheSoundFiles() throws InterruptedException {
        row("rebuild").performClick();
        // Polls at most 100 times with a 50 ms sleep each, so about 5 seconds. Each pass idles the
        // main looper so main-thread callbacks from the extraction can run.
        for (int i = 0; i < 100 && !AppPrefs.isFileExtracted(activity, "samples.zip"); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(AppPrefs.isFileExtracted(activity, "samples.zip"));
    }
}
