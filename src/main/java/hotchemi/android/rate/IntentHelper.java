package hotchemi.android.rate;

import android.content.Context;
import android.content.Intent;

/**
 * Intents that open this app's page in a store.
 */
final class IntentHelper {

  private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

  private IntentHelper() {
  }

  static Intent createIntentForGooglePlay(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW, StoreLinks.playStoreUri(context.getPackageName()));
    // Opens the Play Store app itself when it is installed, else the link goes to a browser.
    if (StoreLinks.isAppInstalled(context, GOOGLE_PLAY_PACKAGE_NAME)) {
      intent.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
    }
    return intent;
  }

  static Intent createIntentForAmazonAppstore(Context context) {
    return new Intent(Intent.ACTION_VIEW, StoreLinks.amazonUri(context.getPackageName()));
  }
}
