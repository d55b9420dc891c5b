/*
 * Exercises ListingActivity on a fixed 360×800 dp screen: the installer check, the one-time
 * unpacking of samples.zip, the All and Favourites tab counts, search, sorting, and navigation to
 * the premium dialog, store and settings. installFromStore marks the app as installed through the
 * store and sets whether the samples count as unpacked; launch sets the activity up and gives the
 * main looper a second. Search and unpacking finish asynchronously, so tests poll with
 * PlayerActivityTest.waitFor before asserting.
 */
package com.evderio.rhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapter.TaalAdapter;
import app.ui.AppPrefs;
import com.evderio.rhythm.model.Taal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ListingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void installFromStore(boolean extracted) {
        // The installer package decides between the store alert and normal startup.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // true skips unpacking on launch; false makes launch unpack the zip.
        AppPrefs.setFileExtracted(app, extracted, "samples.zip");
    }

    private ListingActivity launch() {
        ListingActivity activity = Robolectric.buildActivity(ListingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static String tabText(ListingActivity activity, int position) {
        return ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).getText().toString();
    }

    private static List<String> names(ListingActivity activity) {
        List<String> names = new ArrayList<>();
        // getTaals yields plain Objects here, hence the cast for each entry.
        for (Object taal : activity.getTaals()) names.add(((Taal) taal).getName());
        return names;
    }

    @Test
    public void nonStoreInstallShowsStoreAlertAndOkCloses() {
        ListingActivity activity = launch();
        // Without installFromStore the installer check fails and the alert is the latest dialog.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Store Alert", shadowOf(alert).getTitle().toString());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        // Closing through the alert leaves the unpacked flag unset.
        assertFalse(AppPrefs.isFileExtracted(app, "samples.zip"));
    }

    @Test
    public void storeInstallUnpacksSamplesOnlyOnce() throws Exception {
        installFromStore(false);
        launch();
        // Unpacking runs off the main thread; the flag is set once it is done.
        PlayerActivityTest.waitFor(() -> AppPrefs.isFileExtracted(app, "samples.zip"));
        File sample = new File(app.getFilesDir(), "samples/sam/stick.wav");
        assertTrue(sample.length() > 0);
        // The latest dialog is the progress shown while unpacking, dismissed at the end.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());

        // With the flag set, a second launch shows no new progress dialog and does not restore the
        // deleted file.
        sample.delete();
        launch();
        // A real sleep gives any background unpack time to run before idling.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(sample.exists());
    }

    @Test
    public void tabsCountAndSearchFiltersBothTabs() throws Exception {
        installFromStore(true);
        AppPrefs.addFavTaal(app, "Rupak");
        AppPrefs.addFavTaal(app, "Dadra");
        ListingActivity activity = launch();
        // Seven entries are listed but "_More Taals?" is not counted, giving All (6); Favourites
        // counts the two added above.
        assertEquals("All (6)", tabText(activity, 0));
        assertEquals("Favourites (2)", tabText(activity, 1));
        // Launch also requests the notification permission.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        // A reused holder showing "More Taals?" drops an earlier row's star.
        ((EditText) activity.findViewById(R.id.searchInput)).setText("taal");
        // The tab text changes when filtering ends, so the wait is on it.
        PlayerActivityTest.waitFor(() -> tabText(activity, 0).equals("All (4)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = activity.findViewById(R.id.mRecyclerTaals);
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.taalItemFav).getVisibility());

        ((EditText) activity.findViewById(R.id.searchInput)).setText("rup");
        // Rupak is both listed and a favourite, so both tabs drop to one.
        PlayerActivityTest.waitFor(() -> tabText(activity, 0).equals("All (1)") && tabText(activity, 1).equals("Favourites (1)"));
        assertEquals("All (1)", tabText(activity, 0));
        assertEquals("Favourites (1)", tabText(activity, 1));

        ((EditText) activity.findViewById(R.id.searchInput)).setText("");
        // Clearing the search restores the full counts.
        PlayerActivityTest.waitFor(() -> tabText(activity, 0).equals("All (6)") && tabText(activity, 1).equals("Favourites (2)"));
        assertEquals("All (6)", tabText(activity, 0));
        assertEquals("Favourites (2)", tabText(activity, 1));
    }

    @Test
    public void sortSettingOrdersByMatraElseByName() {
        installFromStore(true);
        // Default order is by name, with "_More Taals?" last.
        assertEquals(Arrays.asList("Dadra", "Ektaal", "Jhaptaal", "Keherwa", "Rupak", "Teentaal", "_More Taals?"), names(launch()));

        // After a recreate the pages shown still follow the sort and the search.
        AppPrefs.setSortSettings(app, true);
        ActivityController<ListingActivity> controller = Robolectric.buildActivity(ListingActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListingActivity activity = controller.get();
        assertEquals(Arrays.asList("_More Taals?", "Dadra", "Rupak", "Keherwa", "Jhaptaal", "Ektaal", "Teentaal"), names(activity));
        RecyclerView list = activity.findViewById(R.id.mRecyclerTaals);
        // Adapter position 1 holds Dadra because "_More Taals?" now comes first.
        assertEquals("Dadra", ((TaalAdapter) list.getAdapter()).getItem(1).getName());
        ((EditText) activity.findViewById(R.id.searchInput)).setText("rup");
        PlayerActivityTest.waitFor(() -> tabText(activity, 0).equals("All (1)"));
    }

    @Test
    public void moreTaalsOpensPremiumDialogAndButtonsOpenStoreAndSettings() {
        installFromStore(true);
        ListingActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.mRecyclerTaals);
        // Row 6 is "_More Taals?"; scrolling brings it into view so its holder exists.
        list.scrollToPosition(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(6).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        AlertDialog premium = (AlertDialog) ShadowDialog.getLatestDialog();
        // The premium dialog lists nine taals, one ListView row each.
        assertEquals("9 taals in Premium", shadowOf(premium).getTitle().toString());
        assertEquals(9, SettingsActivityTest.find(premium.getWindow().getDecorView(), ListView.class).getAdapter().getCount());
        premium.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Its positive button starts StoreActivity.
        assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.storeButton).performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Menu item 1 opens SettingsActivity.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
