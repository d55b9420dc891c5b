/*
 * Checks when the listing shows the rate prompt across repeated launches. Before each test the
 * AppRater singleton is cleared and the app is marked as a store install with its samples
 * unpacked. Install and remind dates are pushed into the past by writing them straight into the
 * library's preference file. launch() builds a fresh listing and returns only a dialog that is
 * newer than the last one shown and still showing.
 */
package com.evderio.rhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.ui.AppPrefs;
import hotchemi.android.rate.AppRater;

/**
 * The rate prompt as later store launches of the listing reach it (install days 3, launches 5,
 * remind days 1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ListingActivity activity;

    @Before
    public void storeInstallWithSamples() throws Exception {
        // AppRater is a process-wide singleton holding the first test's application.
        Field instance = AppRater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // The samples are marked extracted, so the listing starts without unpacking them.
        AppPrefs.setFileExtracted(app, true, "samples.zip");
    }

    private void setDaysAgo(String key, int days) {
        // days times DAY_IN_MILLIS is a long product, so four days is 345,600,000 ms before now.
        app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong(key, System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS).commit();
    }

    /** Launches the listing and returns the rate prompt it showed, or null. */
    private AlertDialog launch() {
        Dialog before = ShadowDialog.getLatestDialog();
        activity = Robolectric.buildActivity(ListingActivity.class).setup().get();
        Dialog after = ShadowDialog.getLatestDialog();
        // Compared with the dialog from before the launch, so a prompt shown by an earlier launch
        // is not counted again.
        return after != before && after.isShowing() ? (AlertDialog) after : null;
    }

    private void press(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fifthLaunchShowsPromptAndRatingOpensStoreOnce() {
        setDaysAgo("android_rate_install_date", 4);
        // Launches one to four show nothing; the fifth shows the prompt, and after rating none
        // appears again.
        for (int i = 1; i < 5; i++) assertNull(launch());

        AlertDialog prompt = launch();
        assertEquals("Rate this app", shadowOf(prompt).getTitle().toString());
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
        assertNull(launch());
    }

    @Test
    public void promptWaitsForInstallDaysAndRemindDaysAndStopsAfterNo() {
        // Five launches on the install day show nothing; once the install date is four days back,
        // the next launch prompts.
        for (int i = 1; i <= 5; i++) assertNull(launch());
        setDaysAgo("android_rate_install_date", 4);

        AlertDialog prompt = launch();
        assertNotNull(prompt);
        // The neutral button postpones the prompt; it returns once the remind date is two days
        // back.
        press(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertNull(launch());

        setDaysAgo("android_rate_remind_date", 2);
        prompt = launch();
        assertNotNull(prompt);
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        // After the negative button, the prompt stays away even when the remind date has passed.
        setDaysAgo("android_rate_remind_date", 2);
        assertNull(launch());
    }
}
