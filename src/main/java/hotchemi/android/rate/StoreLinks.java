/*
 * Builds store page URIs for a package name and checks the installed applications.
 */
package hotchemi.android.rate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

abstract class StoreLinks {

  /**
   * Both URI builders return null for a null package name.
   */
  static Uri amazonUri(String packageName) {
    return packageName != null ? Uri.parse("amzn://apps/android?p=" + packageName) : null;
  }

  static Uri playStoreUri(String packageName) {
    return packageName != null ? Uri.parse("https://play.google.com/store/apps/details?id="
        + packageName) : null;
  }

  /**
   * Returns true as soon as an installed application's package name equals the given string.
   */
  static boolean isAppInstalled(Context context, String uri) {
    for (ApplicationInfo packageInfo : context.getPackageManager().getInstalledApplications(0)) {
      if (packageInfo.packageName.equals(uri)) {
        return true;
      }
    }
    return false;
  }
}
