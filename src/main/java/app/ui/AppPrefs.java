/*
 * Keeps app-wide settings as separate keys in one private SharedPreferences file named after the
 * package, which getPrefs opens on every call. Each setter opens an editor, writes one key and
 * calls apply(), so the value is visible to the next getter at once and reaches disk in the
 * background. Getters return a fixed default for keys never written. Favourite taals are one
 * string set under a single key, changed by reading it with getFavTaals, editing it and writing it
 * back with saveFavTaals.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public abstract class  AppPrefs {

    /**
     * Has an empty body, so the messages passed in, such as those from SessionStore.duplicate,
     * produce no output.
     */
    public static void logDebug (String msg) {}

    /**
     * Every accessor goes through here, so all these keys share one file; a different file name
     * would make earlier stored values unreadable through this class.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(
                context.getPackageName(),
                Context.MODE_PRIVATE
        );
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    // --- Setter (async write) ---
    public static void setFileExtracted(Context context, boolean value, String extractFile) {
        // The file name is appended to a fixed prefix, so each extracted file has its own flag;
        // for example "a.zip" is stored under "FileExtracted-a.zip".
        getPrefs(context).edit().putBoolean("FileExtracted-"+extractFile, value).apply();
    }

    // --- Getter (default false) ---
    public static boolean isFileExtracted(Context context, String extractFile) {
        return getPrefs(context).getBoolean("FileExtracted-"+extractFile, false);
    }

    // --- Setter (async write) ---
    public static void setSortSettings(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("SortSettings", value).apply();
    }

    // --- Getter (default false) ---
    public static boolean isSortSettings(Context context) {
        return getPrefs(context).getBoolean("SortSettings", false);
    }

    public static void setAwakeSettings(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("AwakeSettings", value).apply();
    }

    public static boolean isAwakeEnabled(Context context) {
        // Unlike most flags here this defaults to true, so a fresh install reports the setting as
        // on.
        return getPrefs(context).getBoolean("AwakeSettings", true);
    }

    public static void setBluetoothBeatDelay(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("BluetoothBeatDelay", value).apply();
    }

    public static boolean isBluetoothBeatDelay(Context context) {
        return getPrefs(context).getBoolean("BluetoothBeatDelay", false);
    }

    public static int getBluetoothBeatDelayMs(Context context) {
        // Defaults to 150 and is stored apart from the on/off flag above; reading it does not
        // check that flag.
        return getPrefs(context).getInt("BluetoothBeatDelayMs", 150);
    }

    public static void setBluetoothBeatDelayMs(Context context, int delay) {
        getPrefs(context).edit().putInt("BluetoothBeatDelayMs", delay).apply();
    }

    public static void setBatteryOptimisation(Context context, boolean value) {
        // The stored key is spelled "BatterOptimisationSettings", and the getter below must use
        // the same spelling to read it back.
        getPrefs(context).edit().putBoolean("BatterOptimisationSettings", value).apply();
    }

    public static boolean isBatteryOptimisation(Context context) {
        return getPrefs(context).getBoolean("BatterOptimisationSettings", false);
    }

    public static void setSubBeatSettings(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("SubBeatSettings", value).apply();
    }

    public static boolean isSubBeatSettings(Context context) {
        return getPrefs(context).getBoolean("SubBeatSettings", true);
    }

    public static void setVibrateSettings(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("VibrateSettings", value).apply();
    }

    public static boolean isVibrateSettings(Context context) {
        return getPrefs(context).getBoolean("VibrateSettings", true);
    }

    public static String getAppTheme (Context context) {
        // The default "System" matches neither "Light" nor "Dark" in ThemeUtils.applyTheme, so it
        // selects the follow-system mode there.
        return getPrefs(context).getString("AppTheme", "System");
    }

    public static void setAppTheme (Context context, String value) {
        getPrefs(context).edit().putString("AppTheme", value).apply();
    }

    public static int getA4Tuning(Context context) {
        return getPrefs(context).getInt("A4Tuning", 440);
    }

    public static void setA4Tuning(Context context, int value) {
        getPrefs(context).edit().putInt("A4Tuning", value).apply();
    }

    public static int getAudioBufferBT(Context context) {
        // The BT and non-BT buffer sizes live under separate keys, both defaulting to 32.
        return getPrefs(context).getInt("AudioBufferBT2", 32);
    }

    public static int getAudioBufferNonBT(Context context) {
        return getPrefs(context).getInt("AudioBufferNonBT2", 32);
    }

    public static void setAudioBufferBT(Context context, int value) {
        getPrefs(context).edit().putInt("AudioBufferBT2", value).apply();
    }

    public static void setAudioBufferNonBT(Context context, int value) {
        getPrefs(context).edit().putInt("AudioBufferNonBT2", value).apply();
    }

    public static void addFavTaal(Context context, String taal) {
        // The whole set is read, changed and written back as one value; a Set never holds
        // duplicates.
        Set<String> taalList = getFavTaals(context);
        if (!taalList.contains(taal))
            taalList.add(taal);

        saveFavTaals(context, taalList);
    }

    public static void removeFavTaal(Context context, String taal) {
        Set<String> taalList = getFavTaals(context);
        if (taalList.contains(taal))
            taalList.remove(taal);

        saveFavTaals(context, taalList);
    }

    public static void saveFavTaals(Context context, Set<String> taals) {
        SharedPreferences prefs = getPrefs(context);
        // The key is cleared with one apply() and then written with a second, so the stored value
        // ends as exactly the passed set.
        prefs.edit().remove("FavTaals3").apply();
        prefs.edit().putStringSet("FavTaals3", taals).apply();
    }

    public static Set<String> getFavTaals(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // A missing key yields a new empty HashSet, so callers never receive null from here.
        return prefs.getStringSet("FavTaals3", new HashSet<String>());
    }
}
