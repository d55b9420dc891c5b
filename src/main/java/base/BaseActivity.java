/*
 * Subclasses supply the layout, title, optional subtitle and keep-screen-on choice through
 * abstract getters that onCreate and onResume call, so those getters run during the base
 * lifecycle. The rest are helpers that open dialogs or other apps. The progress dialog is one
 * shared instance that showProgress creates and hideProgress dismisses, and extractAssets pairs
 * the two around unpacking the bundled sample zip.
 */
package base;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.rhythm.StoreActivity;

import java.io.IOException;

import app.ui.AppPrefs;
import app.ui.ZipExtractor;
import util.DebugLog;

/**
 * Base of every screen: sets the layout and titles from the subclass, and holds the helpers the
 * screens share (dialogs, store and settings intents, permissions, sample extraction).
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set to the activity itself at the start of onCreate; the dialogs and permission checks use
     * it.
     */
    protected Context context;
    /**
     * Stays empty when the package lookup in onCreate fails.
     */
    protected String versionName = "";
    // The bundled sample zip; its extraction is remembered under this key.
    protected final String extractionKey = "samples.zip";

    /**
     * Created on the first showProgress and reused afterwards.
     */
    private ProgressDialog progressDialog;

    protected abstract int getLayoutId();

    protected abstract String getTitleText();

    /**
     * True keeps the screen on while this screen is in front (the player returns the Awake
     * Screen setting).
     */
    protected abstract boolean isKeepScreenOnEnabled();

    public abstract void onSelectionChanged(int position);

    public String getSubtitleText() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The layout goes in first; only then are the subclass title getters and the action bar
        // read.
        setContentView(getLayoutId());
        // Subclasses read their intent extras in these getters, before their own onCreate code.
        String title = getTitleText();
        String subtitle = getSubtitleText();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A null title keeps the bar's current title. The subtitle is always set, so a null
            // subtitle clears it.
            if (title != null) actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a setting changed in Settings applies on return.
        if (isKeepScreenOnEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void logEvent(String name, String value) {
        DebugLog.logDebug(name + ": " + value);
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Asks for the permissions not granted yet. When the system advises an explanation, it is
     * shown first and the request follows its OK.
     */
    public void requestPermissionsWithDialog(final String[] permissions, int descRes, final int requestCode) {
        // granted ends true only if every permission is already held. explain ends true if the
        // system advises a rationale for any missing permission. An empty array counts as all
        // granted.
        boolean granted = true;
        boolean explain = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            }
        }
        if (granted) return;

        // Cancel in the explanation dialog makes no request, so no permission result arrives for
        // that request code.
        if (explain) {
            new MaterialDialog.Builder(context)
                    .title("Permission")
                    .content(getString(descRes))
                    .positiveText(android.R.string.ok)
                    .onPositive((dialog, which) -> ActivityCompat.requestPermissions(this, permissions, requestCode))
                    .negativeText(android.R.string.cancel)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    public boolean isBatteryOptimisationEnabled() {
        // Battery optimisation and its ignore list start with Android 6.0 (API 23), so older
        // systems report it off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return !powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    public void openBatteryOptimisationSettings() {
        // On older systems this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    public void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No activity handles the link, so the user gets a toast instead of a crash.
            AppPrefs.showToast(context, "No app found to open " + url);
        }
    }

    public void openStorePage(String packageName) {
        try {
            // The market: scheme opens a store app. Without one, the web page is tried, and
            // openUrl shows a toast if that fails too.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openUrl("https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public void openRatePage(String packageName) {
        openStorePage(packageName);
    }

    public void showMessage(String title, String message) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(android.R.string.ok)
                .show();
    }

    /**
     * Tells that the feature needs the premium edition and offers the store screen.
     */
    public void showPremiumDialog(String feature) {
        logEvent("premium-dialog", feature);
        new MaterialDialog.Builder(context)
                .title("Premium")
                .content("Get the premium version for " + feature + ".")
                .positiveText("Get Premium")
                .negativeText("Cancel")
                .onPositive((dialog, which) -> {
                    Intent i = new Intent(context, StoreActivity.class);
                    // With CLEAR_TOP, the screens above an existing StoreActivity in the back
                    // stack are closed rather than a second copy being stacked on them.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                })
                .show();
    }

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait...");
            // Not cancelable, so only hideProgress removes it.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        // Does nothing when showProgress never ran or the dialog is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Unpacks the bundled sample zip into the files folder and marks it extracted when done.
     */
    public void extractAssets() {
        showProgress();
        try {
            // Reads the zip named by extractionKey from the assets and writes into the app's
            // private files directory.
            ZipExtractor extractor = new ZipExtractor(getAssets().open(extractionKey), getFilesDir().getAbsolutePath());
            extractor.setListener(new ZipExtractor.ProgressListener() {
                // Progress counts are not shown; the wait message stays until done or error.
                @Override
                public void onProgress(int count, int type) {
                }

                @Override
                public void onDone(int count) {
                    // Only a completed extraction is marked, under extractionKey, so an error
                    // leaves the zip unmarked.
                    AppPrefs.setFileExtracted(context, true, extractionKey);
                    hideProgress();
                }

                @Override
                public void onError(String errorMsg) {
                    hideProgress();
                    showMessage("Error", errorMsg);
                }
            });
            extractor.extract();
        } catch (IOException e) {
            // An IOException from opening, setting up or running the extractor ends here; the
            // dialog is closed and the message shown.
            hideProgress();
            showMessage("Error", e.getMessage());
        }
    }

    public void rebuildSoundFiles() {
        // Runs the same extraction again; the extracted mark is set anew on success.
        extractAssets();
    }
}
