package hotchemi.android.rate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * What the rate prompt remembers: install date, launch count, remind date and opt-out.
 */
final class RatePreferences {

  private static final String PREF_FILE_NAME = "android_rate_pref_file";

  private static final String KEY_INSTALL_DATE = "android_rate_install_date";

  private static final String KEY_LAUNCH_TIMES = "android_rate_launch_times";

  private static final String KEY_REMIND_DATE = "android_rate_remind_date";

  private static final String KEY_OPT_OUT = "android_rate_opt_out";

  private RatePreferences() {
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
  }

  /**
   * The date of the first call, stored then and returned from then on.
   */
  static long getInstallDate(Context context) {
    SharedPreferences prefs = getPreferences(context);
    if (!prefs.contains(KEY_INSTALL_DATE)) {
      prefs.edit().putLong(KEY_INSTALL_DATE, new Date().getTime()).apply();
    }
    return prefs.getLong(KEY_INSTALL_DATE, 0);
  }

  static int getLaunchCount(Context context) {
    return getPreferences(context).getInt(KEY_LAUNCH_TIMES, 0);
  }

  static void setLaunchCount(Context context, int launchCount) {
    getPreferences(context).edit().putInt(KEY_LAUNCH_TIMES, launchCount).apply();
  }

  /**
   * 0 when no remind date is set, which counts as long elapsed.
   */
  static long getRemindDate(Context context) {
    return getPreferences(context).getLong(KEY_REMIND_DATE, 0);
  }

  static void setRemindDate(Context context) {
    getPreferences(context).edit().putLong(KEY_REMIND_DATE, new Date().getTime()).apply();
  }

  static boolean isOptedIn(Context context) {
    return !getPreferences(context).getBoolean(KEY_OPT_OUT, false);
  }

  static void setOptOut(Context context, boolean optOut) {
    getPreferences(context).edit().putBoolean(KEY_OPT_OUT, optOut).apply();
  }
}
