/*
 * The tests open SwarEditorActivity with an intent that carries a taal name, an instrument number,
 * the raag to edit and an unmodified Yaman as the original. They then edit the note rows and check
 * three things: the raag returned on back, the reset button's enabled state, and what
 * InstrumentSettings keeps. The selected notes type picks the direction being edited: type 0 lists
 * the aroha, type 1 the avaroha.
 */
package com.evderio.rhythm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.rhythm.model.Raag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.ui.InstrumentSettings;

@RunWith(RobolectricTestRunner.class)
public class SwarEditorActivityTest {

    private static final String AROHA = "S R G M# P D N S'";
    private static final String AVAROHA = "S' N D P M# G R S";

    private SwarEditorActivity open(Raag raag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwarEditorActivity.class)
                .putExtra("taalName", "Swar Taal").putExtra("instrument", 3)
                .putExtra("raag", raag).putExtra("originalRaag", new Raag("Yaman", AROHA, AVAROHA));
        return Robolectric.buildActivity(SwarEditorActivity.class, intent).setup().get();
    }

    private static Raag raag(String aroha, String avaroha, int type) {
        Raag raag = new Raag("Yaman", aroha, avaroha);
        raag.setSelectedNotesType(type);
        return raag;
    }

    /**
     * The first idle applies adapter changes posted by an earlier click. The second lays out the
     * row brought into view by the scroll.
     */
    private static View rowView(Activity activity, int position, int id) {
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.swar_list);
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static int rows(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.swar_list)).getAdapter().getItemCount();
    }

    @Test
    public void editedNotesAreReturnedOnBack() {
        SwarEditorActivity activity = open(raag(AROHA, AVAROHA, 0));
        View reset = activity.findViewById(R.id.reset);
        assertFalse(reset.isEnabled());

        // Stepping row 0 enables reset at once. The expected aroha shows row 0's S stepped to r
        // and row 1's R removed; menu item id 2 then adds a row, which appears as an S at the end,
        // giving 8 rows.
        rowView(activity, 0, R.id.picker_next).performClick();
        assertTrue(reset.isEnabled());
        rowView(activity, 1, R.id.pickerClear).performClick();
        shadowOf(activity).clickMenuItem(2);
        assertEquals(8, rows(activity));

        shadowOf(activity).clickMenuItem(1);
        // Menu item id 1 opens a dialog titled "Notes".
        assertEquals("Notes", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        activity.getOnBackPressedDispatcher().onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(3, result.getIntExtra("instrument", -1));
        Raag edited = result.getParcelableExtra("raag");
        assertEquals("r G M# P D N S' S", edited.getAroha());
        // With type 0 only the aroha is edited, so the avaroha comes back as given.
        assertEquals(AVAROHA, edited.getAvaroha());
    }

    @Test
    public void lastNoteCannotBeDeleted() {
        SwarEditorActivity activity = open(raag("S R", AVAROHA, 0));
        rowView(activity, 0, R.id.pickerClear).performClick();
        // The second clear hits the last row and is refused with a toast, so one row remains.
        rowView(activity, 0, R.id.pickerClear).performClick();
        assertEquals(1, rows(activity));
        assertEquals("At least one note must remain", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetRestoresTheRaagsOwnNotesInTheEditedDirection() {
        // The raag's avaroha equals the original and nothing is stored, so reset starts disabled.
        assertFalse(open(raag(AROHA, AVAROHA, 1)).findViewById(R.id.reset).isEnabled());

        InstrumentSettings stored = new InstrumentSettings(RuntimeEnvironment.getApplication(), "Swar Taal");
        // A stored avaroha override for Yaman under this taal makes the edited direction differ
        // from the original, which enables reset.
        stored.setRaagAvaroha("Yaman", "S' N");
        SwarEditorActivity activity = open(raag(AROHA, "S' N", 1));
        View reset = activity.findViewById(R.id.reset);
        assertTrue(reset.isEnabled());
        reset.performClick();

        assertEquals(8, rows(activity));
        // Reset also removes the stored override, not just the rows on screen.
        assertNull(new InstrumentSettings(activity, "Swar Taal").getRaagAvaroha("Yaman"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        Raag result = shadowOf(activity).getResultIntent().getParcelableExtra("raag");
        // getSwars returns the notes of the edited direction, here the original avaroha split on
        // spaces.
        assertEquals(Arrays.asList(AVAROHA.split(" ")), result.getSwars());
    }
}
