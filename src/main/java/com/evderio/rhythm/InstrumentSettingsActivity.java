/*
 * Shows an editable list of settings for one instrument, chosen by the "instrument" intent extra,
 * and hands every changed value back to the caller. Index 0 builds a TablaSettings model and index
 * 1 a TanpuraSettings model, each from intent extras; the model's items fill the items list that
 * the CheckListAdapter displays. Tapping a row passes its name to the model's selectItem. The
 * model's SettingListener then writes the name and value into resultIntent and rebuilds the list.
 * Back returns resultIntent with RESULT_OK; index 2 has a title but no model, so its list stays
 * empty.
 */
package com.evderio.rhythm;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.CheckListAdapter;
import base.BaseActivity;
import app.instrument.PercussionInstrument;
import app.instrument.RhythmConfig;
import settings.CheckItem;
import settings.SettingListener;
import settings.SettingsModel;
import settings.TablaSettings;
import settings.TanpuraSettings;
import app.ui.AdBannerManager;
import app.ui.AppPrefs;
import app.ui.InstrumentSettings;

import java.util.ArrayList;
import java.util.List;

public class InstrumentSettingsActivity extends BaseActivity {

    /**
     * Changed in place by replaceItems and never reassigned, so the list object handed to
     * CheckListAdapter stays the same one.
     */
    private List<CheckItem> items = new ArrayList<>();
    private CheckListAdapter adapter;
    private TablaSettings tablaSettings;
    private TanpuraSettings tanpuraSettings;
    private InstrumentSettings taalData;
    /**
     * Collects the instrument index plus one extra per changed setting; a second change to the
     * same name overwrites the first value.
     */
    private Intent resultIntent = new Intent();

    /**
     * Assigned only in getTitleText; onCreate passes it to setInstrument, so it stays 0 (Tabla) if
     * getTitleText has not run first.
     */
    private int instrument;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list_settings;
    }

    @Override
    protected String getTitleText() {
        // A missing extra gives -1, which shows a toast and finishes the activity while still
        // returning a title string.
        instrument = getIntent().getIntExtra("instrument", -1);
        if (instrument == -1) {
            AppPrefs.showToast(context, "instrument missing");
            finish();
            return "Settings";
        } else {
            String title = switch (instrument) {
                case 0 -> "Tabla";
                case 1 -> "Tanpura";
                case 2 -> "Sam";
                default -> "Instrument";
            };
            return title + " Settings";
        }
    }

    @Override
    protected boolean isKeepScreenOnEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        taalData = new InstrumentSettings(context, getIntent().getStringExtra("taalName"));

        // Runs before the adapter exists, so the first refreshItems only fills items and skips
        // notifyDataSetChanged.
        setInstrument(instrument);


        RecyclerView listView = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));


        adapter = new CheckListAdapter(context, items);

        adapter.setListener(new CheckListAdapter.CheckListener() {
            @Override
            public void onItemClick(int position) {
                // The row name is the key the settings model selects by; taps under any index
                // other than 0 or 1 do nothing.
                String name = items.get(position).getName();

                if (instrument == 0) {
                    tablaSettings.selectItem(name);
                } else if (instrument == 1) {
                    tanpuraSettings.selectItem(name);
                }
            }

            @Override
            public void onItemChecked(int position, boolean isChecked) {
            }

        });

        listView.setAdapter(adapter);

        // Back goes through finishWithResult, so the values gathered in resultIntent reach the
        // caller.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWithResult();
            }
        });
    }


    @Override
    public void onSelectionChanged(int id) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        AdBannerManager.getInstance().attachBanner(findViewById(R.id.admobBannerContainer));
    }

    @Override
    protected void onPause() {
        AdBannerManager.getInstance().destroyBanner(findViewById(R.id.admobBannerContainer));

        super.onPause();
    }



    private void setInstrument(int instrument) {
        // Stored even for indices without a settings model, so the caller can tell which
        // instrument the returned values belong to.
        resultIntent.putExtra("instrument", instrument);

        if (instrument == 0) {
            initTablaSettings();
            refreshItems(tablaSettings);
        } else if (instrument == 1) {
            initTanpuraSettings();
            refreshItems(tanpuraSettings);
        }
    }

    private void initTablaSettings() {
        String[] scales = getIntent().getStringArrayExtra("scales");
        PercussionInstrument sam = getIntent().getParcelableExtra("sam");

        tablaSettings = new TablaSettings(context, sam, scales, taalData, new SettingListener() {
            @Override
            public void onValueChanged(String name, int value) {
                // The setting's name doubles as the extra key, so changing a setting to 3 records
                // name → 3 in the result; the list is then rebuilt to show the new value.
                resultIntent.putExtra(name, value);
                refreshItems(tablaSettings);
            }
        });
    }

    private void initTanpuraSettings() {
        RhythmConfig drone = getIntent().getParcelableExtra("drone");

        tanpuraSettings = new TanpuraSettings(context, drone, taalData, new SettingListener() {
            @Override
            public void onValueChanged(String name, int value) {
                resultIntent.putExtra(name, value);
                refreshItems(tanpuraSettings);
            }
        });
    }


    private void replaceItems(List<CheckItem> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    /**
     * Swaps in the model's current items and signals a full data change, so every row rebinds; the
     * null check covers the first call from onCreate.
     */
    private void refreshItems(SettingsModel settings) {
        replaceItems(settings.getItems());

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    public void finishWithResult() {
        setResult(RESULT_OK, resultIntent);
        finish();
    }

}
