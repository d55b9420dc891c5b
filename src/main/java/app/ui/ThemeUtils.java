/*
 * Maps a theme name to AppCompat's default night mode: "Light" and "Dark" in any case force a
 * mode, and any other non-null name follows the system.
 */
package app.ui;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class ThemeUtils {

    public static void applyTheme(String mode) {
        if (mode.equalsIgnoreCase("Light")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (mode.equalsIgnoreCase("Dark")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}
