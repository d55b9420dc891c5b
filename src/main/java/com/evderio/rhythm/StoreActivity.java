/*
 * Shows the upgrade screen: five fixed store entries, each with a title and description from
 * string resources and a check icon, listed in a RecyclerView through InfoAdapter. A large crown
 * icon sits above the list. The purchase button hands off to the store page of a separate paid
 * package instead of buying anything here.
 */
package com.evderio.rhythm;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import adapter.InfoAdapter;
import base.BaseActivity;
import app.ui.ParcelableEntry;

import java.util.ArrayList;
import java.util.List;

import com.mikepenz.iconics.IconicsDrawable;

public class StoreActivity extends BaseActivity
{
	// Loads the available store items for purchase
	private void loadStoreItems()
	{
		// Each entry takes a title, the info text, a null third field and the icon name; the order
		// here is the display order.
		ArrayList entries = new ArrayList();
		String moduleTitle, moduleInfo, moduleIcon;

		moduleTitle = this.getString(R.string.module_ad_free);
		moduleInfo = this.getString(R.string.ad_free_info);
		moduleIcon = "faw_check";
		entries.add(new ParcelableEntry(moduleTitle, moduleInfo, null, moduleIcon));

		moduleTitle = this.getString(R.string.module_rare_taals);
		moduleInfo = this.getString(R.string.rare_taals_info);
		moduleIcon = "faw_check";
		entries.add(new ParcelableEntry(moduleTitle, moduleInfo, null, moduleIcon));

		moduleTitle = this.getString(R.string.module_folk_taals);
		moduleInfo = this.getString(R.string.folk_taals_info);
		moduleIcon = "faw_check";
		entries.add(new ParcelableEntry(moduleTitle, moduleInfo, null, moduleIcon));

		moduleTitle = this.getString(R.string.module_pro_taals);
		moduleInfo = this.getString(R.string.pro_taals_info);
		moduleIcon = "faw_check";
		entries.add(new ParcelableEntry(moduleTitle, moduleInfo, null, moduleIcon));

		moduleTitle = this.getString(R.string.module_advanced_bols);
		moduleInfo = this.getString(R.string.advanced_bols_info);
		moduleIcon = "faw_check";
		entries.add(new ParcelableEntry(moduleTitle, moduleInfo, null, moduleIcon));

		// Unlike the settings list, this list gets no divider; only the layout manager and the
		// animator are set.
		RecyclerView menuList = this.findViewById(R.id.store_item_list);
		// use a linear layout manager
		LinearLayoutManager layoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
		menuList.setLayoutManager(layoutManager);
		menuList.setItemAnimator(new DefaultItemAnimator());

		// specify the adapter
		InfoAdapter adapter = new InfoAdapter(this.context, entries);
		menuList.setAdapter(adapter);
	}

	// Set layout resource id
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_store;
	}

	// Set the title of the screen
	@Override
	protected String getTitleText()
	{
		return "Store";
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
		// super.onCreate comes first because loadStoreItems and the icon lookup below need the
		// inflated layout.
		super.onCreate(savedInstanceState);
		this.loadStoreItems();

		// Show the crown icon
		ImageView packIcon = this.findViewById(R.id.pack_description);
		// The icon is drawn from the FontAwesome font at 100 dp, tinted with the store description
		// color resource.
		IconicsDrawable icon = new IconicsDrawable(this.context)
				.icon(FontAwesome.Icon.faw_crown)
				.color(ContextCompat.getColor(this.context, R.color.store_desc_icon))
				.sizeDp(100);
		packIcon.setImageDrawable(icon);

		// Setup the purchase button click listener
		this.findViewById(R.id.purchase).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Opens the store page for the "com.evderio.rhythmpaid" package; no purchase is
				// made inside this app.
				StoreActivity.this.openStorePage("com.evderio.rhythmpaid");
			}
		});
	}
}
