/*
 * Robolectric tests for SplashActivity's battery optimisation notice. On a plain start it shows an
 * AlertDialog before moving on. Its checkbox stores the don't-show flag, OK opens ListingActivity
 * and the negative button opens the system settings screen. When the flag is already set, or the
 * app already ignores optimisation, no dialog appears and ListingActivity starts directly; the
 * first case also checks that a stored Light theme is applied.
 */
package com.evderio.rhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ui.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search that returns the first CheckBox in child order, or null when there is
     * none.
     */
    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox box = findCheckBox(((ViewGroup) view).getChildAt(i));
                if (box != null) return box;
            }
        }
        return null;
    }

    @Test
    public void batteryNoticeSavesDontShowAgainOnTickAndOkOpensListing() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // Nothing is started while the notice is up; navigation waits for a button.
        assertNull(shadowOf(splash).getNextStartedActivity());

        findCheckBox(notice.getWindow().getDecorView()).performClick();
        // Ticking the box stores the flag at once, before any button is pressed.
        assertTrue(AppPrefs.isBatteryOptimisation(app));

        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ListingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void gotoSettingsOpensSystemScreenAndClosesSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, next.getAction());
        // Only the settings intent was queued; ListingActivity is not started on this path.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noNoticeWhenDismissedOrOptimisationOff() {
        AppPrefs.setBatteryOptimisation(app, true);
        AppPrefs.setAppTheme(app, "Light");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Night mode is read before being reset, because the default is static state that would
        // otherwise carry into other tests.
        int nightMode = AppCompatDelegate.getDefaultNightMode();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, nightMode);
        // No dialog has been shown in this test, so the latest dialog is null.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ListingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // The flag is cleared here, so the second start skips the notice only because the power
        // manager reports the package as exempt.
        AppPrefs.setBatteryOptimisation(app, false);
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ListingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
