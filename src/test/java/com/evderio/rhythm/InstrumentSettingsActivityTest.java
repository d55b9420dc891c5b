/*
 * Opens InstrumentSettingsActivity for the tabla (instrument 0) or the tanpura (1) with the extras
 * it reads, changes rows through the list and its dialogs, and checks the three places each choice
 * must reach: the row text, the stored InstrumentSettings for the taal, and the result intent sent
 * on back. pick and press act on whichever dialog is showing. Each test uses its own taal name,
 * keeping its stored settings apart from the others.
 */
package com.evderio.rhythm;

import static android.os.Looper.getMainLooper;
import static com.evderio.rhythm.SettingsActivityTest.pick;
import static com.evderio.rhythm.SettingsActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.instrument.PercussionInstrument;
import app.instrument.RhythmConfig;
import app.ui.InstrumentSettings;

@RunWith(RobolectricTestRunner.class)
public class InstrumentSettingsActivityTest {

    private static final String[] SCALES = {"C", "C#", "D", "D#", "E", "F", "F#", "G"};

    /**
     * The taal name keys the stored settings; the scales array supplies the bayan choices.
     */
    private InstrumentSettingsActivity open(int instrument, String taal) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstrumentSettingsActivity.class)
                .putExtra("taalName", taal).putExtra("instrument", instrument)
                .putExtra("sam", new PercussionInstrument(120, 30, 6, 0, 0, false))
                .putExtra("scales", SCALES)
                .putExtra("drone", new RhythmConfig(0, 0));
        return Robolectric.buildActivity(InstrumentSettingsActivity.class, intent).setup().get();
    }

    private static TextView rowValue(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Idling first lets the list lay out, so the holder at that position exists.
        shadowOf(getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkItemExtra);
    }

    private static void click(Activity activity, int position) {
        // Called only for its layout side effect.
        rowValue(activity, position);
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static Intent back(Activity activity) {
        ((InstrumentSettingsActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        // Back must finish with RESULT_OK; the result intent carries the instrument and each
        // changed value.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void tablaChoicesAreStoredAndReturned() {
        InstrumentSettingsActivity activity = open(0, "Tabla Settings Taal");
        // "F#" is index 6 of SCALES, the bayan scale before any change.
        assertEquals("F#", rowValue(activity, 0).getText().toString());

        click(activity, 0);
        // Choice 3 of SCALES is "D#", asserted below for row 0.
        pick(3);
        click(activity, 1);
        pick(2);
        click(activity, 2);
        // One step up, ending at the sam volume of 31 asserted below.
        press("+");
        press("Save");

        assertEquals("D#", rowValue(activity, 0).getText().toString());
        assertEquals("Stick", rowValue(activity, 1).getText().toString());
        InstrumentSettings stored = new InstrumentSettings(activity, "Tabla Settings Taal");
        assertEquals(3, stored.getTablaBayanScalePosition());
        assertEquals(2, stored.getSamInstrument());
        assertEquals(31, stored.getSamVolume());

        Intent result = back(activity);
        assertEquals(0, result.getIntExtra("instrument", -1));
        assertEquals(3, result.getIntExtra("tablaBayanScale", -1));
        assertEquals(2, result.getIntExtra("tablaSamInstrument", -1));
        assertEquals(31, result.getIntExtra("tablaSamVolume", -1));
    }

    @Test
    public void tanpuraChoicesAreStoredAndReturned() {
        InstrumentSettingsActivity activity = open(1, "Tanpura Settings Taal");
        // Row 0 is the pattern and rows 1 to 4 are the string volumes; string 1 has nothing stored
        // here.
        assertEquals("80%", rowValue(activity, 1).getText().toString());

        click(activity, 0);
        pick(1);
        // Row 4 is string 4; one step down gives the 69 checked below.
        click(activity, 4);
        press("-");
        press("Save");

        InstrumentSettings stored = new InstrumentSettings(activity, "Tanpura Settings Taal");
        assertEquals(1, stored.getTanpuraPattern());
        assertEquals(69, stored.getTanpuraStringVolume(4));
        assertEquals("69%", rowValue(activity, 4).getText().toString());

        Intent result = back(activity);
        assertEquals(1, result.getIntExtra("instrument", -1));
        assertEquals(1, result.getIntExtra("tanpuraPattern", -1));
        assertEquals(69, result.getIntExtra("tanpuraStringVolume4", -1));
        // String 1 was never changed, so its extra is absent and the default -1 comes back.
        assertEquals(-1, result.getIntExtra("tanpuraStringVolume1", -1));
    }

    @Test
    public void missingInstrumentClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstrumentSettingsActivity.class);
        // With no instrument extra the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(InstrumentSettingsActivity.class, intent).setup().get().isFinishing());
    }
}
