// Stand-in for the ad service (the ads SDK is not served here): keeps the calls the screens make
// and shows no ads. Banner containers are left empty.
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class AdBannerManager {

    private static AdBannerManager instance;

    public static synchronized AdBannerManager getInstance() {
        if (instance == null) instance = new AdBannerManager();
        return instance;
    }

    public void init(Context context, String adSystem, String appId, String bannerUnitId) {
    }

    public void attachBanner(View container) {
    }

    public void destroyBanner(View container) {
    }

    public void pause(View adView) {
    }

    public void resume(View adView) {
    }

    public void showInterstitial(Activity activity) {
    }
}
