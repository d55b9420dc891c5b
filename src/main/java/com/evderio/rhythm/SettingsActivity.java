/*
 * Builds the settings screen as a fixed list of CheckItem rows, each with a short string key, and
 * shows it through CheckListAdapter. Each toggle or tap is routed by that key to a preference
 * write, a dialog or an outside link. Dialog callbacks write AppPrefs, then update the matching
 * row's text and ask the adapter to refresh that row by key. Saves of buffer size and A4 tuning
 * also raise flags that the back handler returns to the caller as result extras. onResume re-reads
 * the battery optimisation state on each return, so the battery row shows changes made in system
 * settings.
 */
package com.evderio.rhythm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import adapter.CheckListAdapter;
import base.BaseActivity;
import app.ui.AdBannerManager;
import app.ui.AppPrefs;
import app.ui.BufferSizeDialog;
import app.ui.NumberPickerDialog;
import app.ui.ThemeUtils;
import settings.CheckItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity
{
	/**
	 * Rows in display order; adapter positions index straight into this list, which is how the
	 * check and click callbacks find a row's key.
	 */
	private List settingItems;
	private CheckListAdapter adapter;
	/**
	 * Set by any save from the buffer dialog, even with unchanged values, and returned on back so
	 * the caller can react.
	 */
	private boolean bufferSizeChanged;
	/**
	 * Set on every Save in the A4 dialog, including a re-save of the current value.
	 */
	private boolean a4TuningChanged;
	/**
	 * Kept so the beat delay dialog can rewrite this row's value text without a lookup.
	 */
	private CheckItem beatDelayMsItem;

	public SettingsActivity()
	{
		super();

		this.settingItems = new ArrayList();
		// Both flags start false, so a back press with no saves reports that nothing changed.
		this.bufferSizeChanged = false;
		this.a4TuningChanged = false;
	}

	// Return the settings item matching the name
	private CheckItem findSettingItem(String name)
	{
		// Scans linearly and compares keys ignoring case; item is reset to null after each miss,
		// so the result is the first match, or null when no key matches or the list is empty.
		CheckItem item = null;
		if (!this.settingItems.isEmpty())
		{
			for (Iterator i = settingItems.iterator(); i.hasNext();)
			{
				item = (CheckItem)i.next();
				if (item.getKey().equalsIgnoreCase(name))
				{
					break;
				}
				else
				{
					item = null;
				}
			}
		}
		return item;
	}

	// Return battery status texts
	private String[] getBatteryStatusTexts()
	{
		// Index 0 is the row title and index 1 its description; the enabled case fills the app
		// name into the shared battery text resource, the same text the splash dialog shows.
		String title = "Battery Optimisation: Enabled";
		String description = String.format(Locale.ENGLISH, this.getResources().getString(R.string.battery_optimisations), this.getString(R.string.app_name));

		if (isBatteryOptimisationEnabled() == false)
		{
			title = "Battery Optimisation: Disabled";
			description = this.getString(R.string.app_name) + " is operating at its best performance";
		}

		return new String[]{title, description};
	}

	// Callback method for selection
	private static boolean allowSelection(MaterialDialog dialog, View view, int which, CharSequence text)
	{
		// Returning true lets the dialog accept the tapped choice; the value itself is read only
		// when Save is pressed.
		return true;
	}

	// Saves the updated a4 tuning.
	private void saveA4Tuning(final MaterialDialog dialog, final DialogAction which)
	{
		// Index follows the dialog's item order, so index 1 ("432 Hz") saves 432 and index 0 saves
		// 440.
		final int tuning = (dialog.getSelectedIndex() == 1) ? 432 : 440;
		// Saving to preferences
		AppPrefs.setA4Tuning(this.context, tuning);

		this.a4TuningChanged = true;

		// Update the settings item description in the list
		final CheckItem item = this.findSettingItem("a4_tuning");
		item.setValue(tuning + " Hz");
		this.adapter.selectByName("a4_tuning");
	}

	// Saves the audio buffer size
	private void saveAudioBufferSize(int bufferBT, int bufferNonBT)
	{
		// Both values come from BufferSizeDialog's callback; the list row shows no value, so only
		// the flag records the change.
		AppPrefs.setAudioBufferBT(this.context, bufferBT);
		AppPrefs.setAudioBufferNonBT(this.context, bufferNonBT);

		this.bufferSizeChanged = true;
	}

	// Opens the Facebook page
	private void openFacebookPage()
	{
		try
		{
			// Tries the native app link first; the catch falls back to the web page when no
			// installed app handles the URI.
			String uriStr = "fb://page/000000000000000";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			openUrl("https://www.facebook.com/examplepage");
		}
	}

	// Sends support mail through a chosen mail client
	private void sendSupportMail()
	{
		String appNameWithOs = this.getString(R.string.mail_app_name) + " Android";
		// Fallback values, kept if reading the build fields throws.
		String deviceInfo = "Unknown";
		int apiLevel = 0;

		try
		{
			apiLevel = Build.VERSION.SDK_INT;
			deviceInfo = Build.MODEL;

			// Avoids a doubled maker name: a model string that already starts with the
			// manufacturer is left alone, otherwise the manufacturer is prefixed.
			if (!deviceInfo.startsWith(Build.MANUFACTURER))
			{
				deviceInfo = Build.MANUFACTURER + " " + deviceInfo;
			}
		}
		catch (NullPointerException exc)
		{
			exc.printStackTrace();
		}

		String[] recipients = new String[] { "support@app-support.example"};
		// The subject reads "<mail app name> Android | v<version> | <maker> <model> (<API
		// level>)"; for example, an API level of 33 ends it with "(33)".
		String subject = String.format(Locale.ENGLISH, "%s | v%s | %s (%d)", appNameWithOs, versionName, deviceInfo, apiLevel);

		Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
		mailIntent.setType("plain/text");
		mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		// The chooser lets the user pick a mail client each time instead of a stored default.
		startActivity(Intent.createChooser(mailIntent, "Send mail"));
	}

	// Opens the play store page.
	private void openMoreApps()
	{
		try
		{
			// The market URI opens the store app's publisher search; with no handler, the same
			// search opens on the web.
			String playStoreIntentUri = "market://search?q=pub:" + "Example Publisher";
			Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreIntentUri));
			startActivity(playStoreIntent);
		}
		catch (ActivityNotFoundException ex)
		{
			String playStoreUrl = "https://play.google.com/store/search?q=pub:" + "Example Publisher";
			openUrl(playStoreUrl);
		}
	}

	// Shows the privacy policy page
	private void openPrivacyPolicy()
	{
		openUrl("http://website.example/rhythm-tabla-tanpura-privacy-policy/");
	}

	// Opens the app page for rating
	private void rateApp()
	{
		// Uses this app's own package name, so the rate page is for the installed app.
		openRatePage(this.context.getPackageName());
	}

	// Shows the dialog to change the A4 tuning preference
	private void showA4TuningDialog()
	{
		// Show the a4 tuning dialog.
		new MaterialDialog.Builder(this.context)
				.title("A4 Tuning")
				.items("440 Hz", "432 Hz")
				.itemsCallbackSingleChoice(AppPrefs.getA4Tuning(this.context) == 432 ? 1 : 0, (dialog, view, which, text) -> allowSelection(dialog, view, which, text))
				.positiveText("Save")
				.onPositive((dialog, which) -> saveA4Tuning(dialog, which))
				.negativeText("Cancel")
				.show();
	}

	// Shows the dialog to change the app theme
	private void showThemeDialog()
	{
		// Names must match the stored theme strings exactly; if the stored value is none of the
		// three, indexOf gives -1 and no choice starts selected.
		List items = Arrays.asList("System", "Light", "Dark");
		int selected = items.indexOf(AppPrefs.getAppTheme(context));

		new MaterialDialog.Builder(this.context)
				.items(items)
				.itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice()
				{
					@Override
					public boolean onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence)
					{
						// Picking the current theme does nothing; any other choice saves it and
						// recreates the screen.
						if (i != selected) applyTheme((String)items.get(i));
						return true;
					}
				})
				.show();
	}

	// Shows the dialog to change the audio buffer size
	private void showAudioBufferDialog()
	{
		// The current BT and non-BT sizes seed the dialog; the lambda hands the chosen pair to
		// saveAudioBufferSize.
		BufferSizeDialog dialog = new BufferSizeDialog(
				this.context,
				AppPrefs.getAudioBufferBT(this.context),
				AppPrefs.getAudioBufferNonBT(this.context),
				(bufferBT, bufferNonBT) -> saveAudioBufferSize(bufferBT, bufferNonBT)
		);

		dialog.show();
	}

	// Shows the dialog to change beat delay time
	private void showBeatDelayDialog()
	{
		// Bounds of 1000 and -1000 allow a negative delay as well as a positive one; the start
		// value is the stored delay.
		NumberPickerDialog dialog = new NumberPickerDialog(
				this.context,
				"Beat Delay Time",
				"Move the slider to control the time delay or tap on the buttons for more precision.",
				1000,
				-1000,
				AppPrefs.getBluetoothBeatDelayMs(this.context),
				new NumberPickerDialog.ValueListener()
				{
					@Override
					public void onValueChanged(int value)
					{
						// Saves first, then updates the row's value text and refreshes that row by
						// key, so the list shows the new number.
						AppPrefs.setBluetoothBeatDelayMs(context, value);
						beatDelayMsItem.setValue("" + value);
						adapter.selectByName(beatDelayMsItem.getKey());
					}
				}
		);
		dialog.setLiveUpdate(false);
		dialog.setHintVisible(true);
		dialog.show();
	}

	// Applies the selected theme to the app
	private void applyTheme(String name)
	{
		// The preference is written first so that the recreated activity's onCreate reads the new
		// theme into the app_theme row; recreate then rebuilds the views under the applied theme.
		AppPrefs.setAppTheme(this.context, name);
		ThemeUtils.applyTheme(name);
		this.recreate();
	}

	// Set layout resource id
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_settings;
	}

	// Set the title of the screen
	@Override
	protected String getTitleText()
	{
		return "Settings";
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
		super.onCreate(savedInstanceState);

		// Construct the list of settings items to display
		this.settingItems.add(new CheckItem("app_theme", "App Theme", AppPrefs.getAppTheme(this.context)));
		this.settingItems.add(new CheckItem("vibrate", "Vibrate", "Vibrate on every beat.", true, AppPrefs.isVibrateSettings(this.context)));
		this.settingItems.add(new CheckItem("sort", "Sort", "Sort taal list by matra/beat.", true, AppPrefs.isSortSettings(this.context)));
		this.settingItems.add(new CheckItem("awake", "Awake Screen", "Keep screen awake when playing taal.", true, AppPrefs.isAwakeEnabled(this.context)));
		this.settingItems.add(new CheckItem("subbeat", "Beat Progress", "Show progress of the current beat.", true, AppPrefs.isSubBeatSettings(this.context)));

		// Toggle row for beat delay; its on/off state is saved through onItemChecked under this
		// same key.
		final CheckItem boltItem = new CheckItem("bluetooth_beat_delay",
				"Beat Count Delay",
				"While connected to a bluetooth speaker/headset, the beat display and the audio are out of sync on some devices. Enabling this option, will let you add delay to the beat display.",
				true,
				AppPrefs.isBluetoothBeatDelay(this.context));

		this.settingItems.add(boltItem);

		// The delay time row carries an extra note that it depends on the Beat Count Delay toggle,
		// and shows the stored milliseconds as its value.
		this.beatDelayMsItem = new CheckItem("bluetooth_beat_delay_ms",
				"Beat Count Delay Time",
				"Adjust the beat delay time. The value varies from hardware to hardware. A value between 150-200 should work in most cases.",
				"\"Beat Count Delay\" option must be enabled.",
				"" + AppPrefs.getBluetoothBeatDelayMs(this.context)
				);

		this.settingItems.add(beatDelayMsItem);

		this.settingItems.add(new CheckItem("rebuild", "Rebuild Sound Files", "Use this option to rebuild the sound files in cases where you are not able to play the taals."));
		this.settingItems.add(new CheckItem("audio_buffer", "Audio Buffer Size", "If you hear clicks, pops, screeching during playback or buffer size error, adjust the buffer size to improve audio stability."));
		// Null extra text, and the stored tuning with a " Hz" suffix, the same format saveA4Tuning
		// writes back.
		this.settingItems.add(new CheckItem("a4_tuning", "A4 Tuning", "Select your preferred A4 tuning frequency. Most music uses 440 Hz, while 432 Hz is an alternative often favored for its tonal quality.", null, AppPrefs.getA4Tuning(this.context) + " Hz"));

		String[] batteryStatusTexts = this.getBatteryStatusTexts();
		// onResume replaces this title and description each time the screen resumes.
		this.settingItems.add(new CheckItem("battery", batteryStatusTexts[0], batteryStatusTexts[1]));

		this.settingItems.add(new CheckItem("mail", "Mail Us"));
		this.settingItems.add(new CheckItem("rate", "Rate Us"));
		this.settingItems.add(new CheckItem("fb", "Like us on Facebook"));
		this.settingItems.add(new CheckItem("privacy", "Privacy Policy"));
		this.settingItems.add(new CheckItem("more_apps", "More Apps"));
		// Null title with the version as its text.
		this.settingItems.add(new CheckItem("version", null, "Version: " + versionName));

		RecyclerView menuList = this.findViewById(R.id.scrollable);
		// use a linear layout manager
		LinearLayoutManager layoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
		menuList.setLayoutManager(layoutManager);
		menuList.setItemAnimator(new DefaultItemAnimator());
		// Add divider
		menuList.addItemDecoration(new DividerItemDecoration(this.context, layoutManager.getOrientation()));

		// specify an adapter
		this.adapter = new CheckListAdapter(this.context, this.settingItems);
		// Set the selection change listener
		this.adapter.setListener(new CheckListAdapter.CheckListener()
		{
			@Override
			public void onItemChecked(int position, boolean isChecked)
			{
				// Persist the toggled setting
				String settingName = ((CheckItem) settingItems.get(position)).getKey();

				// Only these five toggle keys are saved; checks on any other row fall through with
				// no effect.
				if (settingName.equalsIgnoreCase("vibrate"))
				{
					AppPrefs.setVibrateSettings(context, isChecked);
				}
				else if (settingName.equalsIgnoreCase("sort"))
				{
					AppPrefs.setSortSettings(context, isChecked);
				}
				else if (settingName.equalsIgnoreCase("awake"))
				{
					AppPrefs.setAwakeSettings(context, isChecked);
				}
				else if (settingName.equalsIgnoreCase("subbeat"))
				{
					AppPrefs.setSubBeatSettings(context, isChecked);
				}
				else if (settingName.equalsIgnoreCase("bluetooth_beat_delay"))
				{
					AppPrefs.setBluetoothBeatDelay(context, isChecked);
				}
			}

			@Override
			public void onItemClick(final int position)
			{
				// Perform operation on a setting click
				String settingName = ((CheckItem)settingItems.get(position)).getKey();

				// Keys are matched ignoring case, as in findSettingItem; a key with no branch,
				// such as version, ignores the tap.
				if (settingName.equalsIgnoreCase("rebuild"))
				{
					rebuildSoundFiles();
				}
				else if (settingName.equalsIgnoreCase("mail"))
				{
					sendSupportMail();
				}
				else if (settingName.equalsIgnoreCase("rate"))
				{
					rateApp();
				}
				else if (settingName.equalsIgnoreCase("fb"))
				{
					openFacebookPage();
				}
				else if (settingName.equalsIgnoreCase("privacy"))
				{
					openPrivacyPolicy();
				}
				else if (settingName.equalsIgnoreCase("more_apps"))
				{
					openMoreApps();
				}
				else if (settingName.equalsIgnoreCase("battery"))
				{
					// Settings open only while optimisation is still on; once it is disabled the
					// row only gives information.
					if (isBatteryOptimisationEnabled() == true) openBatteryOptimisationSettings();
				}
				else if (settingName.equalsIgnoreCase("bluetooth_beat_delay_ms"))
				{
					showBeatDelayDialog();
				}
				else if (settingName.equalsIgnoreCase("app_theme"))
				{
					showThemeDialog();
				}
				else if (settingName.equalsIgnoreCase("audio_buffer"))
				{
					showAudioBufferDialog();
				}
				else if (settingName.equalsIgnoreCase("a4_tuning"))
				{
					showA4TuningDialog();
				}
			}
		});

		menuList.setAdapter(this.adapter);

		this.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true)
		{
			@Override
			public void handleOnBackPressed()
			{
				// Both flags go back with RESULT_OK on every back press, changed or not, and the
				// caller checks them.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("bufferSizeChanged", bufferSizeChanged);
				returnIntent.putExtra("a4TuningChanged", a4TuningChanged);

				SettingsActivity.this.setResult(Activity.RESULT_OK, returnIntent);
				SettingsActivity.this.finish();
			}
		});
	}

	@Override
	protected void onPause()
	{
		// The banner is destroyed before super.onPause and attached again in onResume, so each
		// visible period gets its own banner.
		AdBannerManager.getInstance().destroyBanner(this.findViewById(R.id.ad_banner));
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AdBannerManager.getInstance().attachBanner(this.findViewById(R.id.ad_banner));

		// Update the battery optimisation status in the settings list
		CheckItem item = this.findSettingItem("battery");

		String[] batteryStatusTexts = this.getBatteryStatusTexts();
		item.setTitle(batteryStatusTexts[0]);
		item.setDescription(batteryStatusTexts[1]);

		this.adapter.selectByName("battery");
	}
}
