package splash;

import android.app.Activity;

import androidx.core.splashscreen.SplashScreen;

/**
 * Hands the platform splash screen over to the activity; call before super.onCreate.
 */
public final class SplashInstaller {

    private SplashInstaller() {
    }

    public static void install(Activity activity) {
        SplashScreen.installSplashScreen(activity);
    }
}
