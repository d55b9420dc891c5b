/*
 * Start screen that lists taals on two swipeable tabs, All and Favourites, with a search box that
 * filters both tabs at once. onCreate checks which installer the app came from, then either
 * extracts assets or sets up the rating prompt. It next parses rhythm.json and raag.json into the
 * public lists before building the pager, because the tab titles are counted from those lists.
 * taals holds the free taals plus a trailing "_More Taals?" entry, allTaals holds every parsed
 * taal, and favouriteTaals holds those whose names are in the saved favourites set. Each onResume
 * re-sorts, rebuilds favourites and refreshes both fragments, and fragment callbacks keep the tab
 * counts current.
 */
package com.evderio.rhythm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import base.BaseActivity;
import base.ListingPagerAdapter;
import ui.listing.TaalListFragment;
import app.ui.AdBannerManager;
import app.ui.AppPrefs;
import app.ui.AssetFileHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.evderio.rhythm.model.Raag;
import com.evderio.rhythm.model.Taal;
import com.evderio.rhythm.model.TaalVariation;

import hotchemi.android.rate.AppRater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingActivity extends BaseActivity {

    /**
     * Free taals plus the "_More Taals?" entry appended by loadTaals; sorted in place on every
     * resume.
     */
    public ArrayList<Taal> taals;
    /**
     * Every parsed taal, premium or not, sorted once by padded name; listed by showPremiumDialog.
     */
    public ArrayList<Taal> allTaals;
    public ArrayList<Taal> favouriteTaals;
    public ArrayList<Raag> raags;

    private TextInputEditText searchInput;

    private ListingPagerAdapter pagerAdapter;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private final Map<Integer, String> tabTitles = new HashMap<>();


    /**
     * For example, a label with a count of 12 gives "label (12)".
     */
    private String formatCountTitle(String label, int count) {
        return label + " (" + count + ")";
    }

    /**
     * Passed to both fragments with their tab index, so each fragment reports its shown and total
     * counts back to updateTab.
     */
    private final TaalListFragment.SelectionListener tabUpdateListener = this::updateTab;

    private void updateTab(int position, int count, int total) {
        String title;
        // With an empty search the tab shows the full total (on the All tab without the "_More
        // Taals?" entry, as setupPager counts); while filtering it shows only the matching count.
        if (searchInput.getText().toString().isEmpty()) {
            title = (position == 0) ? allTaalsTitle(total - 1) : favouriteCountTitle(total);
        } else {
            title = (position == 0) ? allTaalsTitle(count) : favouriteCountTitle(count);
        }
        // The title is stored in the adapter as well as on the live tab, so bindTabTitle returns
        // the same text when the mediator rebinds the tab.
        pagerAdapter.setTabTitle(position, title);
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.setText(title);
        }
    }

    private void bindTabTitle(TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getTabTitle(position));
    }

    private void setupPager() {
        // Subtracting one leaves out the "_More Taals?" entry, so 20 free taals plus the entry
        // give a count of 20.
        int beatCount = taals.size() - 1;

        pagerAdapter = new ListingPagerAdapter(this);
        TaalListFragment allFragment = TaalListFragment.newInstance(0);
        TaalListFragment favFragment = TaalListFragment.newInstance(1);
        pagerAdapter.addFragment(allFragment, allTaalsTitle(beatCount));
        pagerAdapter.addFragment(favFragment, favouriteTitle());

        // The indices 0 and 1 match the order the fragments were added in, and updateTab uses them
        // to pick the title format.
        allFragment.setListener(tabUpdateListener, 0);
        favFragment.setListener(tabUpdateListener, 1);

        viewPager.setAdapter(pagerAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                TaalListFragment fragment = (TaalListFragment) pagerAdapter.getFragment(position);
                fragment.refreshList();
            }
        });
        // With the limit set to the page count, both pages stay created while the other one is on
        // screen.
        viewPager.setOffscreenPageLimit(pagerAdapter.getItemCount());
    }


    private void setupRatingPrompt() {
        // Counts this launch toward the prompt, configured for 3 install days, 5 launches and a
        // 1-day reminder, with a neutral button and no cancel.
        AppRater.getInstance(context)
                .setInstallDays(3)
                .setLaunchesRequired(5)
                .setRemindDays(1)
                .setShowNeutral(true)
                .setForceShow(false)
                .setCancelable(false)
                .incrementLaunchCount();

        AppRater.showRateDialogIfNeeded(this);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_listing;
    }

    @Override
    protected String getTitleText() {
        return "";
    }

    @Override
    protected boolean isKeepScreenOnEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }


        searchInput = findViewById(R.id.searchInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every keystroke rather than after editing ends.
                filterFragments(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // For Google play store
        if (!isInstalledFromStore(context)) {
            // The dialog can only be closed with OK, which finishes the activity; on this path
            // neither extraction nor the rating prompt runs, though the rest of onCreate still
            // does.
            new MaterialDialog.Builder(context)
                    .title("Store Alert")
                    .content("It looks like this app wasn't downloaded from the Google Play Store. " +
                            "To ensure you have the official version, please download it from the Google Play Store. " +
                            "If you have already purchased the app, you can download it again for free. " +
                            "Thank you for your understanding!")
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            finish();
                        }
                    })
                    .backgroundColor(ContextCompat.getColor(context, R.color.colorBlue))
                    .cancelable(false)
                    .show();
        } else if (!AppPrefs.isFileExtracted(context, extractionKey)) {
            // Extraction runs until the preference for extractionKey is set; the rating prompt is
            // set up only on store installs where extraction has already happened.
            extractAssets();
        } else {
            setupRatingPrompt();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The notification permission exists only from API 33 (TIRAMISU), so older devices
            // skip the request.
            requestPermissionsWithDialog(new String[]{Manifest.permission.POST_NOTIFICATIONS}, R.string.notification_permission_desc, 300);
        }

        // Initialize taals from assets
        loadTaals();
        loadRaags();

        // Set up Store button click listener
        MaterialButton storeButton = findViewById(R.id.storeButton);
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("page-selected", "premium_button");

                Intent i = new Intent(context, StoreActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });


        viewPager = findViewById(R.id.viewPager);
        // loadTaals must already have run, since setupPager reads taals and favouriteTaals for the
        // initial titles.
        setupPager();
        tabLayout = findViewById(R.id.tabLayout);
        // The mediator asks bindTabTitle for each tab's text, which reads the titles held by the
        // adapter.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> bindTabTitle(tab, position)).attach();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdBannerManager.getInstance().attachBanner(findViewById(R.id.admobBannerContainer));

        // Re-sorting on each resume lets a change to the sort preference show on return. Sorting
        // by beats places the "_More Taals?" entry, with matra 0, ahead of taals with positive
        // beat counts.
        if (AppPrefs.isSortSettings(context)) {
            Collections.sort(taals, new Comparator<Taal>() {
                public int compare(Taal lhs, Taal rhs) {
                    // Subtracting beat counts orders ascending; 7 and 16 give -9, so the 7-beat
                    // taal comes first.
                    return lhs.getMatra() - rhs.getMatra();
                }
            });
            Collections.sort(favouriteTaals, new Comparator<Taal>() {
                public int compare(Taal lhs, Taal rhs) {
                    return lhs.getMatra() - rhs.getMatra();
                }
            });
        } else {
            Collections.sort(taals, new Comparator<Taal>() {
                public int compare(Taal lhs, Taal rhs) {
                    // Padded names make "Taal 7" compare as "Taal 07", which puts it ahead of
                    // "Taal 10".
                    return padSingleDigits(lhs.getName()).compareTo(padSingleDigits(rhs.getName()));
                }
            });
            Collections.sort(favouriteTaals, new Comparator<Taal>() {
                public int compare(Taal lhs, Taal rhs) {
                    return padSingleDigits(lhs.getName()).compareTo(padSingleDigits(rhs.getName()));
                }
            });
        }

        // Rebuilt from the freshly sorted taals, so favourites come out in the same order, and the
        // saved set is read again.
        refreshFavourites();
        ((TaalListFragment) pagerAdapter.getFragment(0)).refreshList();
        ((TaalListFragment) pagerAdapter.getFragment(1)).refreshList();
    }

    @Override
    protected void onPause() {
        AdBannerManager.getInstance().destroyBanner(findViewById(R.id.admobBannerContainer));

        super.onPause();
    }

    @Override
    public void onSelectionChanged(int id) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            Intent i = new Intent(context, SettingsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops repeated prepares from stacking duplicate Settings items.
        menu.clear();

        // Id 1 is the id that onOptionsItemSelected checks.
        MenuItem it = menu.add(Menu.NONE, 1, Menu.NONE, "Settings");
        it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        it.setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_cog).color(ContextCompat.getColor(context, R.color.colorRed)).actionBar());

        return super.onPrepareOptionsMenu(menu);
    }


    private void filterFragments(String query) {
        // Every page gets the same query, so both tabs filter together.
        for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
            Fragment fragment = pagerAdapter.getFragment(i);
            if (fragment instanceof TaalListFragment) {
                ((TaalListFragment) fragment).filterTaals(query);
            }
        }
    }

    private boolean isInstalledFromStore(Context context) {
        // A null installer, or any package outside these two, counts as not from the store; each
        // outcome is logged.
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        if (installer != null && validInstallers.contains(installer)) {
            logEvent("installed-from", "google");
            return true;
        } else {
            logEvent("installed-from", "others");
            return false;
        }
    }

    private String padSingleDigits(String input) {
        // Prefixes a zero to each standalone single digit, so "Taal 7" becomes "Taal 07"; digits
        // inside "12" are left alone because \b needs a word boundary on both sides.
        return input.replaceAll("\\b(\\d)\\b", "0$1");
    }

    private String allTaalsTitle(int count) {
        return formatCountTitle(getString(R.string.all_title), count);
    }

    private String favouriteTitle() {
        return formatCountTitle(getString(R.string.favourite_title), favouriteTaals.size());
    }

    private String favouriteCountTitle(int count) {
        return formatCountTitle(getString(R.string.favourite_title), count);
    }

    private void loadTaals() {
        allTaals = new ArrayList<>();
        taals = new ArrayList<>();
        favouriteTaals = new ArrayList<>();
        // Favourites are matched by exact taal name.
        Set<String> favSet = AppPrefs.getFavTaals(context);

        AssetFileHelper fileHelper = new AssetFileHelper(context);
        try {
            JSONArray rhythmJsonArray = new JSONArray(fileHelper.readAsset("rhythm.json"));
            Gson gson = new GsonBuilder().serializeNulls().create();

            for (int i = 0; i < rhythmJsonArray.length(); i++) {
                JSONObject item = rhythmJsonArray.optJSONObject(i);
                // Gson maps the whole element to a Taal, and its "variations" array is read again
                // so that only non-premium variations are added.
                Taal taal = gson.fromJson(item.toString(), new TypeToken<Taal>() {
                }.getType());

                JSONArray variations = item.optJSONArray("variations");
                for (int j = 0; j < variations.length(); j++) {
                    TaalVariation taalVariation = gson.fromJson(variations.optJSONObject(j).toString(), new TypeToken<TaalVariation>() {
                    }.getType());

                    if (!taalVariation.isPremium()) {
                        taal.addVariation(taalVariation);
                    }
                }

                // At load, favourites come from every parsed taal, premium ones included;
                // refreshFavourites later rebuilds them from taals only.
                if (favSet.contains(taal.getName())) {
                    taal.setFav(true);
                    favouriteTaals.add(taal);
                }

                if (!taal.isPremium()) {
                    taals.add(taal);
                }

                allTaals.add(taal);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Appended after the loop, so the entry sits last until onResume re-sorts the list.
        taals.add(new Taal("_More Taals?", 0));

        // allTaals is sorted only here; onResume leaves it in this order.
        Collections.sort(allTaals, new Comparator<Taal>() {
            public int compare(Taal o1, Taal o2) {
                return padSingleDigits(o1.getName()).compareTo(padSingleDigits(o2.getName()));
            }
        });
    }

    private void loadRaags() {
        raags = new ArrayList<>();

        AssetFileHelper fileHelper = new AssetFileHelper(context);
        try {
            // Same parse pattern as loadTaals, with no filtering or favourites.
            JSONArray raagJsonArray = new JSONArray(fileHelper.readAsset("raag.json"));
            Gson gson = new GsonBuilder().serializeNulls().create();

            for (int i = 0; i < raagJsonArray.length(); i++) {
                JSONObject item = raagJsonArray.optJSONObject(i);
                Raag raag = gson.fromJson(item.toString(), new TypeToken<Raag>() {
                }.getType());
                raags.add(raag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns the live list rather than a copy, so callers see later sorts.
     */
    public List getTaals() {
        return taals;
    }

    public void showPremiumDialog() {
        List<String> list = new ArrayList<>();

        for (Taal taal : allTaals) {
            // Locale.ENGLISH keeps the number in ASCII digits whatever the device locale, giving
            // for example "Name (16 beats)".
            list.add(String.format(Locale.ENGLISH, "%s (%d beats)", taal.getName(), taal.getMatra()));
        }

        // The count is allTaals.size(), which covers every parsed taal. With autoDismiss(false),
        // the dialog stays open after Get Premium, and only Cancel dismisses it.
        new MaterialDialog.Builder(context)
                .title(allTaals.size() + " taals in Premium")
                .items(list)
                .positiveText("Get Premium")
                .negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent i = new Intent(context, StoreActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .show();
    }

    /**
     * Reads the saved set again, sets or clears each taal's fav flag, and updates the Favourites
     * title. It uses pagerAdapter and tabLayout, so it must run after onCreate has created them.
     */
    public void refreshFavourites() {
        Set<String> favSet = AppPrefs.getFavTaals(context);
        favouriteTaals.clear();

        for (Taal taal : taals) {
            if (favSet.contains(taal.getName())) {
                taal.setFav(true);
                favouriteTaals.add(taal);
            } else {
                taal.setFav(false);
            }
        }

        pagerAdapter.setTabTitle(1, favouriteTitle());
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        if (tab != null) {
            tab.setText(favouriteTitle());
        }
    }

    /**
     * Also a live list, rebuilt in place by refreshFavourites.
     */
    public List getFavourites() {
        return favouriteTaals;
    }
}
