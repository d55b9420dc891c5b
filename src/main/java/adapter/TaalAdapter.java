/*
 * Shows a searchable list of Taal entries; each row has a name, a beat count or a premium note, an
 * optional favourite star and an arrow. The adapter keeps two lists: items holds every entry and
 * filtered holds what is shown, and every position, count and click refers to filtered. getFilter
 * rebuilds filtered from items by a case-insensitive name match, and setItems replaces both lists
 * at once. Clicks reach the TaalListener after a 200 ms delay.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.evderio.rhythm.R;
import com.evderio.rhythm.model.Taal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TaalAdapter extends RecyclerView.Adapter<TaalAdapter.TaalHolder> implements Filterable {

    public interface TaalListener {
        void onTaalClicked(Taal item);
    }

    private final TaalAdapter.TaalListener listener;
    private final Context context;
    /**
     * Both lists are copies made in the constructor, so later changes to the caller's list do not
     * show until setItems.
     */
    private final ArrayList items;
    private final ArrayList filtered;

    public TaalAdapter(Context context, ArrayList items, TaalAdapter.TaalListener listener) {
        this.context = context;
        this.items = new ArrayList<>(items);
        this.filtered = new ArrayList<>(items);
        this.listener = listener;
    }

    /**
     * The position is in the filtered list, so after a search position 0 is the first match, not
     * the first entry.
     */
    public Taal getItem(int position){
        return (Taal) filtered.get(position);
    }

    /**
     * Counts all entries, including those the current filter hides.
     */
    public int getAllCount(){
        return items.size();
    }

    public static class TaalHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        final TaalAdapter adapter;
        final TextView nameView, infoView;
        final ImageView favIcon, arrowIcon;

        public TaalHolder(View item, TaalAdapter adapter){
            super(item);
            this.adapter = adapter;

            nameView = item.findViewById(R.id.taalItemName);
            infoView = item.findViewById(R.id.taalItemInfo);
            favIcon = item.findViewById(R.id.taalItemFav);
            arrowIcon = item.findViewById(R.id.taalItemArrow);

            item.setOnClickListener(this);
        }

        private void notifyListener(){
            TaalListener taalListener = adapter.listener;
            if (taalListener != null){
                // The position is read when the delayed call runs, not at the moment of the click.
                taalListener.onTaalClicked(adapter.getItem(getAdapterPosition()));
            }
        }

        @Override
        public void onClick(View v) {
            // Posts the callback on v to run 200 ms after the click.
            v.postDelayed(this::notifyListener, 200);
        }

    }

    public void bindItem(TaalAdapter.TaalHolder holder, int position){

        Taal item = (Taal) filtered.get(position);

        // Hidden first so a recycled holder drops any star from its earlier row; it is shown again
        // below only for favourites.
        holder.favIcon.setVisibility(View.GONE);

        // A matra of 0 takes the placeholder branch, which shows the stored name without its first
        // character and no beat count.
        if (item.getMatra() == 0){
            // matra = 0, a premium-only placeholder entry

            holder.nameView.setText(item.getName().substring(1));
            holder.infoView.setText("Buy Premium Version");
            // INVISIBLE rather than GONE keeps the arrow's space in the row.
            holder.arrowIcon.setVisibility(View.INVISIBLE);

        } else {
            // normal taal entry

            holder.nameView.setText(String.format(Locale.ENGLISH, "%s (%d beats)",
                    item.getName(),
                    item.getMatra()));

            // For example, 1 gives "1 variation" and 3 gives "3 variations"; only counts above one
            // take the plural.
            holder.infoView.setText(String.format(Locale.ENGLISH,
                    "%d %s",
                    item.getVariations().size(),
                    item.getVariations().size() > 1? "variations" : "variation"));

            holder.arrowIcon.setVisibility(View.VISIBLE);

        }

        if (item.isFav()){

            holder.favIcon.setVisibility(View.VISIBLE);
            holder.favIcon.setImageDrawable(new IconicsDrawable(context)
                    .icon(FontAwesome.Icon.faw_star1)
                    .color(ContextCompat.getColor(context, R.color.colorAccent))
                    .sizeDp(10));

        }

        // The arrow drawable is set on every bind, including placeholder rows where the arrow is
        // invisible.
        holder.arrowIcon.setImageDrawable(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_angle_right)
                .color(ContextCompat.getColor(context, R.color.colorAccent))
                .sizeDp(10));

    }

    @Override
    public TaalAdapter.TaalHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View item =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_taal_item, parent, false);

        return new TaalAdapter.TaalHolder(item, this);

    }

    /**
     * Replaces both lists from newItems and drops any earlier filter result, so the full list
     * shows until the next filter.
     */
    public void setItems(List newItems){
        items.clear();
        items.addAll(newItems);

        filtered.clear();
        filtered.addAll(newItems);

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TaalAdapter.TaalHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return filtered.size();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            // Under the Filter contract this runs off the main thread and only builds a new list.
            // The shown list changes in publishResults, on the main thread.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                ArrayList filteredList = new ArrayList<>();

                // Null or empty text restores every entry.
                if (constraint == null || constraint.length() == 0) {
                    filteredList.addAll(items);
                } else {
                    // For example, " Jh " becomes "jh" and matches any name that contains "jh" in
                    // any case.
                    String keyword = constraint.toString().toLowerCase().trim();
                    ArrayList<Taal> collection = items;
                    for (Taal t : collection){
                        if (t.getName().toLowerCase().contains(keyword)){
                            filteredList.add(t);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;

                return filterResults;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filtered.clear();
                filtered.addAll((ArrayList) results.values);
                // Notified at once, so the list never reads positions from before the change.
                TaalAdapter.this.notifyDataSetChanged();
            }
        };
    }
}
