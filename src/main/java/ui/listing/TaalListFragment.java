/*
 * Shows a vertical list of taals from the hosting ListingActivity: all taals for type 0,
 * favourites for type 1. The type comes from the arguments set by newInstance. The adapter only
 * exists after onCreateView, so earlier filterTaals calls just store the query, and earlier
 * refreshList calls do nothing. A registered SelectionListener gets the adapter's counts after
 * each filterTaals pass.
 */
package ui.listing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.TaalAdapter;
import adapter.TaalAdapter.TaalListener;
import base.BaseFragment;

import com.evderio.rhythm.ListingActivity;
import com.evderio.rhythm.PlayerActivity;
import com.evderio.rhythm.R;
import com.evderio.rhythm.custom.MyRecyclerView;
import com.evderio.rhythm.model.Taal;

import java.util.ArrayList;
import java.util.List;

public class TaalListFragment extends BaseFragment {

    private TaalAdapter adapter;
    private int type, position;
    private String query = "";
    private SelectionListener listener;
    public interface SelectionListener {
        void onSelected(int position, int filtered, int total);
    }

    /**
     * Any type other than 0 or 1 gives an empty list, and a context that is not a ListingActivity
     * makes the cast throw.
     */
    private List getTaalList() {
        List taals = new ArrayList<>();
        if (type == 0) {
            taals = ((ListingActivity) context).getTaals();
        } else if (type == 1) {
            taals = ((ListingActivity) context).getFavourites();
        }
        return taals;
    }

    /**
     * Sends back the stored position together with the adapter's visible and full item counts.
     */
    private void onFilterDone(int filteredSize) {
        if (listener != null) {
            listener.onSelected(position, adapter.getItemCount(), adapter.getAllCount());
        }
    }

    /**
     * The type travels in the arguments bundle, and onCreate reads it back under the same "type" key.
     */
    public static TaalListFragment newInstance(int type) {
        TaalListFragment fragment = new TaalListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public void filterTaals(String query) {
        this.query = query;
        if (adapter != null) {
            // This filter overload calls onFilterDone once filtering finishes.
            adapter.getFilter().filter(query, this::onFilterDone);
        }
    }

    public void refreshList() {
        if (adapter != null) {
            List taals = getTaalList();
            adapter.setItems(taals);

            // Reapplies the stored query so the refreshed items stay filtered; without a callback,
            // the listener is not told.
            if (query != null && !query.isEmpty()) {
                adapter.getFilter().filter(query);
            }
        }
    }

    public void setListener(SelectionListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // No null check, so the fragment must be created through newInstance.
        type = getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        MyRecyclerView mRecyclerTaals = view.findViewById(R.id.mRecyclerTaals);
        // Only the favourites list is given the tvEmpty view.
        if (type == 1) {
            mRecyclerTaals.setEmptyView(view.findViewById(R.id.tvEmpty));
        }

        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        mRecyclerTaals.setLayoutManager(llm);
        mRecyclerTaals.setItemAnimator(new DefaultItemAnimator());
        mRecyclerTaals.addItemDecoration(new DividerItemDecoration(context, llm.getOrientation()));
        // The initial items come from the activity's fields, while refreshList later uses getTaals
        // or getFavourites.
        adapter = new TaalAdapter(context, type == 0 ? ((ListingActivity)context).taals : ((ListingActivity)context).favouriteTaals, new TaalListener() {
            @Override
            public void onTaalClicked(Taal taal) {
                // A matra of 0 opens the premium dialog instead of the player.
                if (taal.getMatra() == 0) {
                    ((ListingActivity)context).showPremiumDialog();
                } else {
                    Intent intent = new Intent(context, PlayerActivity.class);
                    // CLEAR_TOP closes activities above an existing PlayerActivity in the task
                    // instead of stacking them.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("taal", taal);
                    intent.putExtra("raags", ((ListingActivity)context).raags);
                    startActivity(intent);
                }
            }
        });
        mRecyclerTaals.setAdapter(adapter);

        return view;
    }
}
