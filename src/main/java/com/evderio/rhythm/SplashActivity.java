/*
 * Runs the launch screen: applies the saved theme and, on Android 12 and later, installs the
 * system splash before the base class sets up the screen. If battery optimisation is on and the
 * user has not opted out, a notice dialog either sends them to system settings or continues.
 * Continuing initialises ads, then opens the taal listing and finishes this screen. The listing
 * opens at once or, before Android 12, after a 1000 ms delay, and onDestroy cancels a pending
 * delayed launch.
 */
package com.evderio.rhythm;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import base.BaseActivity;
import app.ui.AdBannerManager;
import app.ui.AppPrefs;
import app.ui.ThemeUtils;
import splash.SplashInstaller;

import java.util.Locale;

public class SplashActivity extends BaseActivity
{
	// Timer handler
	private Handler handler = new Handler();

	// Runnable to trigger launch sequence
	Runnable launchListingRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			openListing();
		}
	};

	// Open the taal listing
	private void openListing()
	{
		Intent intent = new Intent(SplashActivity.this, ListingActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so back from the listing does not
		// return here.
		finish();
	}

	// Triggered after the splash screen completes its operation
	private void proceedAfterSplash(boolean immediate)
	{
		// Initialize the ads if there are any
		AdBannerManager.getInstance().init(
				this,
				this.getString(R.string.ad_system),
				this.getString(R.string.admob_app_id),
				this.getString(R.string.banner_ad_unit_id)
		);

		// immediate comes from the dialog's OK button, where the user has already waited; the
		// onCreate path waits 1000 ms only before Android 12.
		if (immediate)
		{
			this.openListing();
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				openListing();
			}
			else
			{
				this.handler.postDelayed(this.launchListingRunnable, 1000);
			}
		}
	}

	// Show battery optimisation notice.
	private void showBatteryOptimisationDialog()
	{
		// Not cancelable, so the user must pick a button; Goto Settings finishes this screen
		// without opening the listing.
		new MaterialDialog.Builder(this.context)
				.title("Battery Optimisation")
				.content(String.format(Locale.ENGLISH, this.getResources().getString(R.string.battery_optimisations), this.getString(R.string.app_name)))
				.cancelable(false)
				.negativeText("Goto Settings")
				.onNegative(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						openBatteryOptimisationSettings();
						SplashActivity.this.finish();
					}
				})
				.positiveText(android.R.string.ok)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						proceedAfterSplash(true);
					}
				})
				.backgroundColor(ContextCompat.getColor(context, R.color.accentColor))
				.checkBoxPrompt("Don't show again", AppPrefs.isBatteryOptimisation(this.context), new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// A checked box stores the opt-out, and onCreate then skips this dialog on
						// later launches.
						AppPrefs.setBatteryOptimisation(context, isChecked);
					}
				})
				.show();
	}

	// Set layout resource id
	@Override
	protected int getLayoutId()
	{
		return R.layout.splash_screen;
	}

	// Set the title of the screen
	@Override
	protected String getTitleText()
	{
		return null;
	}

	@Override
	public void onSelectionChanged(int position)
	{

	}

	@Override
	protected boolean isKeepScreenOnEnabled()
	{
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The saved theme applies before the first screen is shown.
		ThemeUtils.applyTheme(AppPrefs.getAppTheme(this));
		// Theme and splash install run before super.onCreate so the first inflated layout already
		// uses them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) SplashInstaller.install(this);
		super.onCreate(savedInstanceState);

		if (isBatteryOptimisationEnabled() == true)
		{
			if (AppPrefs.isBatteryOptimisation(this.context) == true)
			{
				this.proceedAfterSplash(false);
			}
			else
			{
				this.showBatteryOptimisationDialog();
			}
		}
		else this.proceedAfterSplash(false);
	}

	@Override
	protected void onDestroy()
	{
		// Drops the pending launch, so a splash destroyed during the delay does not start the
		// listing.
		this.handler.removeCallbacks(this.launchListingRunnable);
		super.onDestroy();
	}
}
