/*
 * Exercises the session list of a taal. Sessions are created through the add button's text dialog
 * and selected by tapping a row. Long-pressing a row offers rename, duplicate and delete. Back
 * starts the player. Each test uses its own taal name, so sessions stored by SessionStore in one
 * test do not appear as rows in the other. The dialog helpers from SettingsActivityTest act on the
 * latest dialog shown.
 */
package com.evderio.rhythm;

import static android.os.Looper.getMainLooper;
import static com.evderio.rhythm.SettingsActivityTest.find;
import static com.evderio.rhythm.SettingsActivityTest.pick;
import static com.evderio.rhythm.SettingsActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.rhythm.model.Taal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import app.ui.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private SessionActivity open(String taal) {
        // The intent carries the taal name, a Taal built with that name and an empty raag list.
        Intent intent = new Intent(app, SessionActivity.class).putExtra("taalName", taal)
                .putExtra("taal", new Taal(taal, 16)).putExtra("raags", new ArrayList<>());
        return Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
    }

    /** The row showing the given session name, or null. */
    private static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.sessionRecyclerView);
        // Idling first lets the adapter bind its rows before they are searched.
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) item.findViewById(R.id.textSelectTitle)).getText().toString())) return item;
        }
        return null;
    }

    private static void enter(String text, String button) {
        // Types into the first EditText of the latest dialog, then presses its button.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
        press(button);
    }

    private static String dialogTitle() {
        return shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    @Test
    public void sessionsAreCreatedSelectedAndBackOpensThePlayer() {
        SessionActivity activity = open("Session Taal");
        activity.findViewById(R.id.fabAdd).performClick();
        enter("Practice", "Create");
        activity.findViewById(R.id.fabAdd).performClick();
        // A newly created session becomes the selected one, so Evening is selected after Practice.
        enter("Evening", "Create");
        assertEquals("Evening", SessionStore.getSelectedName(app, "Session Taal"));

        activity.findViewById(R.id.fabAdd).performClick();
        // A duplicate name brings up the Attention dialog, and a blank name creates nothing, so
        // two sessions remain.
        enter("Practice", "Create");
        assertEquals("Attention", dialogTitle());
        activity.findViewById(R.id.fabAdd).performClick();
        enter("  ", "Create");
        assertEquals(2, SessionStore.listNames(app, "Session Taal").size());

        row(activity, "Practice").performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Practice", SessionStore.getSelectedName(app, "Session Taal"));

        // Back starts the player with the taal and finishes the session list.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Session Taal", ((Taal) player.getParcelableExtra("taal")).getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameDuplicateAndDeleteKeepTheSelectedSession() {
        SessionStore.create(app, "Manage Taal", "A");
        SessionStore.create(app, "Manage Taal", "B");
        SessionActivity activity = open("Manage Taal");

        row(activity, "A").performLongClick();
        // In the long-press menu, index 0 renames, 1 duplicates and 2 deletes.
        pick(0);
        enter("C", "Rename");
        assertEquals(null, row(activity, "A"));
        // B was created last, so it is selected, and renaming A to C leaves that selection and its
        // icon unchanged.
        assertEquals("B", SessionStore.getSelectedName(app, "Manage Taal"));
        assertEquals(View.VISIBLE, row(activity, "B").findViewById(R.id.textSelectIcon).getVisibility());

        row(activity, "B").performLongClick();
        pick(2);
        // Deleting the selected session is refused with the Attention dialog.
        press("Delete");
        assertEquals("Attention", dialogTitle());
        assertTrue(SessionStore.listNames(app, "Manage Taal").contains("B"));

        row(activity, "C").performLongClick();
        pick(1);
        press("Duplicate");
        // A duplicate takes the name with " Copy" appended and becomes the selected session.
        assertEquals("C Copy", SessionStore.getSelectedName(app, "Manage Taal"));

        row(activity, "B").performLongClick();
        pick(2);
        // B is no longer selected, so it is deleted, leaving C and C Copy.
        press("Delete");
        assertEquals(null, row(activity, "B"));
        assertFalse(SessionStore.listNames(app, "Manage Taal").contains("B"));
        assertEquals(2, SessionStore.listNames(app, "Manage Taal").size());
    }
}
