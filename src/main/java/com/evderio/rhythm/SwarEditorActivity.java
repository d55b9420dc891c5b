package com.evderio.rhythm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.evderio.rhythm.model.Raag;

import adapter.PickerAdapter;
import base.BaseActivity;
import app.ui.AdBannerManager;
import app.ui.AppPrefs;
import app.ui.HelpDialog;
import app.ui.InstrumentSettings;

import java.util.ArrayList;

import com.mikepenz.iconics.IconicsDrawable;

/**
 * Component that displays the raag's swars and allows editing them.
 * Swars can be changed, deleted and added.
 */
public class SwarEditorActivity extends BaseActivity
{
	private MaterialButton resetButton;
	private ArrayList swars;
	private PickerAdapter notesAdapter;
	private RecyclerView swarList;
	/**
	 * Assigned in getTitleText, not in onCreate. onCreate reads this field without setting it, so
	 * getTitleText must run first.
	 */
	private Raag raag;
	private InstrumentSettings raagStore;

	// Check if the current swars differ from the original raag's swars.
	private boolean hasSwarChanges()
	{

		// The original is read again from the "originalRaag" extra on every call.
		Raag originalRaag = getIntent().getParcelableExtra("originalRaag");
		// Compared in the direction being edited, as the reset button restores it.
		originalRaag.setSelectedNotesType(raag.getSelectedNotesType());
		final ArrayList<String> originalSwars = originalRaag.getSwars();
		// ArrayList.equals needs the same size and equal elements in the same order. A change made
		// and then undone counts as no change.
		return !swars.equals(originalSwars);
	}

	// Saves changes and closes the activity with result data.
	private void saveAndFinish()
	{
		// Edits are written to the raag even when nothing changed, and back always returns
		// RESULT_OK.
		raag.setSwars(swars);
		Intent returnIntent = new Intent();
		// Fixed instrument value 3 is returned alongside the edited raag.
		returnIntent.putExtra("instrument", 3);
		returnIntent.putExtra("raag", raag);

		setResult(RESULT_OK, returnIntent);
		finish();
	}

	// Set layout resource id
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_swar_editor;
	}

	// Set the title of the screen
	@Override
	protected String getTitleText()
	{
		// Also stores the raag from the intent, which onCreate depends on.
		this.raag = getIntent().getParcelableExtra("raag");
		return this.raag.getName();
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

		this.raagStore = new InstrumentSettings(this.context, this.getIntent().getStringExtra("taalName"));

		// Display the current notes type
		TextView positionLabel = this.findViewById(R.id.raag_position_label);
		positionLabel.setText(raag.getSelectedNotesTypeString());

		// Set up the reset button
		resetButton = this.findViewById(R.id.reset);
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Reset the selected notes type and value to the original copy
				Raag originalRaag = getIntent().getParcelableExtra("originalRaag");
				originalRaag.setSelectedNotesType(raag.getSelectedNotesType());
				raag.setSelectedNotesTypeValue(originalRaag.getSelectedNotesTypeValue());

				// Reset the current swars to the original copy
				swars.clear();
				swars.addAll(raag.getSwars());

				// Refresh the swars list to reflect the reset changes
				notesAdapter.notifyDataSetChanged();

				// Update persisted preferences to the reset default values
				if (raag.getSelectedNotesType() == 0)
				{
					// Clears the stored swars for the current notes type: type 0 uses the primary
					// slot, any other the secondary.
					raagStore.setRaagAroha(raag.getName(), null);
				}
				else
				{
					raagStore.setRaagAvaroha(raag.getName(), null);
				}

				AppPrefs.showToast(context, "Reset complete");
			}
		});

		// Initialize the current swars list.
		swars = raag.getSwars();
		swarList = this.findViewById(R.id.swar_list);

		// specify a layout manager
		LinearLayoutManager layoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
		swarList.setLayoutManager(layoutManager);
		swarList.setItemAnimator(new DefaultItemAnimator());

		// Add divider
		swarList.addItemDecoration(new DividerItemDecoration(this.context, layoutManager.getOrientation()));

		// specify an adapter
		notesAdapter = new PickerAdapter(this.context, swars);
		notesAdapter.setListener(new PickerAdapter.PickerListener()
		{
			@Override
			public void onPick(int position, String swar)
			{
				// Update the specific swar
				swars.set(position, swar);
				// Reset the reset button state based on changes
				resetButton.setEnabled(hasSwarChanges());
			}

			@Override
			public void onClear(int position)
			{
				// Get the list size
				int size = swars.size();
				// At least one swar always remains; clearing the last one shows a toast instead.
				if (size > 1)
				{
					// Remove the specific swar and update the list
					swars.remove(position);
					notesAdapter.notifyDataSetChanged();
					// Update the reset button state based on changes
					resetButton.setEnabled(hasSwarChanges());
				}
				else
				{
					// Display error to user
					AppPrefs.showToast(context, "At least one note must remain");
				}
			}
		});

		// Set the adapter to the recyclerview
		swarList.setAdapter(notesAdapter);

		// Initialize the reset button state based on changes
		this.resetButton.setEnabled(hasSwarChanges());

		// Intercept the back button click, save the changes and close
		this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
		{
			@Override
			public void handleOnBackPressed()
			{
				saveAndFinish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Ids 1 and 2 are the Info and Add items added in onPrepareOptionsMenu.
		if (item.getItemId() == 2)
		{
			// Add a new swar entry
			this.swars.add("S");
			// Refresh the swars list and reflect in ui
			this.notesAdapter.notifyItemInserted(this.swars.size() - 1);
			// Scroll list to added note and update reset button state
			this.swarList.scrollToPosition(notesAdapter.getItemCount() - 1);
			this.resetButton.setEnabled(this.hasSwarChanges());
		}
		else if (item.getItemId() == 1)
		{
			// Show the info/help dialog
			new HelpDialog(this.context).show();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// The banner is destroyed before super.onPause and attached again in onResume.
		AdBannerManager.getInstance().destroyBanner(this.findViewById(R.id.ad_banner));
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Clear the existing menu items if any
		menu.clear();

		//Set the info menu item to display in the menu
		MenuItem infoItem = menu.add(Menu.NONE, 1, Menu.NONE, "Info");
		infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		infoItem.setIcon(
			new IconicsDrawable(this.context)
				.icon(FontAwesome.Icon.faw_info_circle)
				.color(ContextCompat.getColor(this.context, R.color.menuIconColor))
				.actionBar()
		);

		//Set the add menu items to display in the menu
		MenuItem addItem = menu.add(Menu.NONE, 2, Menu.NONE, "Add");
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		addItem.setIcon(
			new IconicsDrawable(this.context)
				.icon(FontAwesome.Icon.faw_plus_square)
				.color(ContextCompat.getColor(this.context, R.color.menuIconColor))
				.actionBar()
		);

		// Call super method to return updated menu
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AdBannerManager.getInstance().attachBanner(this.findViewById(R.id.ad_banner));
	}
}
