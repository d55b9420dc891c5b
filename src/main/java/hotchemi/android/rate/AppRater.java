package hotchemi.android.rate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Decides when the rate dialog is due and shows it.
 */
public final class AppRater {

  /**
   * Set only by getInstance. showRateDialogIfNeeded reads it without a null check, so getInstance
   * must be called first.
   */
  private static AppRater instance;

  /**
   * Application context, so the singleton holds no Activity.
   */
  private final Context appContext;

  private final RateOptions options = new RateOptions();

  /**
   * Thresholds read by shouldShowRate on every check, so setter changes apply to the next check.
   */
  private int installDays = 10;

  private int launchesRequired = 10;

  private int remindDays = 1;

  private boolean forceShow = false;

  private AppRater(final Context context) {
    appContext = context.getApplicationContext();
  }

  /**
   * True once at least numDays days have passed since timeMillis. numDays is widened to long
   * before the multiply, so 10 days gives 864,000,000 ms without int overflow. Zero days is true
   * unless timeMillis is in the future.
   */
  private static boolean isDaysElapsed(final long timeMillis, final int numDays) {
    long now = new Date().getTime();
    return now - timeMillis >= numDays * DateUtils.DAY_IN_MILLIS;
  }

  private boolean isInstallDateElapsed() {
    final long installDate = RatePreferences.getInstallDate(appContext);
    return isDaysElapsed(installDate, installDays);
  }

  private boolean isLaunchCountReached() {
    final int launchCount = RatePreferences.getLaunchCount(appContext);
    return launchCount >= launchesRequired;
  }

  private boolean isRemindDateElapsed() {
    final long remindDate = RatePreferences.getRemindDate(appContext);
    return isDaysElapsed(remindDate, remindDays);
  }

  /**
   * Shows the rate dialog if it is forced or due.
   *
   * @param activity an Activity in the app that has Context
   * @return whether dialog was shown or not
   */
  public static boolean showRateDialogIfNeeded(final Activity activity) {
    // forceShow skips every stored condition, including the opt-in check.
    final boolean shouldShow = instance.forceShow || instance.shouldShowRate();
    if (shouldShow) {
      instance.showDialog(activity);
    }
    return shouldShow;
  }

  /**
   * Get singleton instance of AppRater.
   *
   * @param context {@link Context} instance
   * @return singleton instance of AppRater
   */
  public static AppRater getInstance(final Context context) {
    // Only the context passed on the first call is used. Later calls return the same instance and
    // ignore their argument.
    if (instance == null) {
      synchronized (AppRater.class) {
        if(instance == null) {
          instance = new AppRater(context);
        }
      }
    }
    return instance;
  }

  /**
   * Counts one more launch of the app.
   */
  public void incrementLaunchCount() {
    // The first launch stores the install date that installDays counts from.
    RatePreferences.getInstallDate(appContext);
    final int launchCount = RatePreferences.getLaunchCount(appContext);
    RatePreferences.setLaunchCount(appContext, launchCount + 1);
  }

  /**
   * Set dialog cancelable or not Default is false.
   *
   * @param cancelable if the dialog can be canceled set this to true,
   *                   else set false
   * @return this instance
   */
  public AppRater setCancelable(final boolean cancelable) {
    options.setCancelable(cancelable);
    return this;
  }

  /**
   * Force the rate dialog to be shown regardless of the normal requirements.
   *
   * @param forceShow whether to force the display of the dialog
   * @return this instance
   */
  public AppRater setForceShow(final boolean forceShow) {
    this.forceShow = forceShow;
    return this;
  }

  /**
   * Minimum number of days need to show rate dialog, after first launch of the app.
   *
   * @param days minimum number of days
   * @return this instance
   */
  public AppRater setInstallDays(final int days) {
    installDays = days;
    return this;
  }

  /**
   * Minimum number of app launches required to show rate dialog.
   *
   * @param launches minimum number of launches
   * @return this instance
   */
  public AppRater setLaunchesRequired(final int launches) {
    launchesRequired = launches;
    return this;
  }

  /**
   * If the user clicks the neutral button,
   * minimum time in days from now to show rate dialog again.
   *
   * @param days minimum number of days
   * @return this instance
   */
  public AppRater setRemindDays(final int days) {
    remindDays = days;
    return this;
  }

  /**
   * Set to true to make the Neutral button visible.
   *
   * @param showNeutral true if you want to show neutral, false otherwise
   * @return this instance
   */
  public AppRater setShowNeutral(final boolean showNeutral) {
    options.setShowNeutral(showNeutral);
    return this;
  }

  /**
   * Information if rate dialog should be shown or not.
   */
  public boolean shouldShowRate() {
    // All four must hold. Evaluation stops at the first false one, so later preferences are not
    // read.
    final boolean showDialog = RatePreferences.isOptedIn(appContext)
        && isLaunchCountReached()
        && isInstallDateElapsed()
        && isRemindDateElapsed();
    return showDialog;
  }

  /**
   * This method will show dialog.
   *
   * @param activity current activity
   */
  @SuppressWarnings("WeakerAccess")
  public void showDialog(final Activity activity) {
    // Nothing is shown while the activity is finishing.
    if (!activity.isFinishing()) {
      final Dialog dialog = RateDialogFactory.buildDialog(activity, options);
      dialog.show();
    }
  }
}
