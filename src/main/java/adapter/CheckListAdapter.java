/*
 * Shows a list of CheckItem rows in a RecyclerView, each with an optional title, subtitle, detail,
 * checkbox and extra text. onCreateViewHolder inflates a row and builds a CheckHolder, which
 * starts with all its views hidden, and bindItem then shows only the parts the item has. Row
 * clicks and checkbox toggles both go through the holder, which writes the checked state back into
 * the item and reports to the single CheckListener set by setListener. A click anywhere on a row
 * with a visible checkbox toggles the box and reports onItemChecked; other rows report
 * onItemClick.
 */
package adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.rhythm.R;

import java.util.List;

import settings.CheckItem;

public class CheckListAdapter extends RecyclerView.Adapter<CheckListAdapter.CheckHolder> {

    /**
     * Holds the list that was passed in, not a copy, and each element is cast to CheckItem when it
     * is read.
     */
    private List items;
    private Context context;

    public CheckListAdapter(Context context, List items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Finds the first item whose name equals name ignoring case, so "Tempo" matches "tempo".
     * Returns -1 when the list is empty or no name matches.
     */
    public int indexOfName(String name){

        if (!items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                CheckItem item = (CheckItem) items.get(i);
                if (item.getName().equalsIgnoreCase(name)) {
                    return i;
                }
            }
        }

        return -1;

    }

    /**
     * Only asks the list to rebind the matching row. It changes no state of the item, and an
     * unknown name does nothing.
     */
    public void selectByName(String name){

        int i = indexOfName(name);

        if (i != -1){
            notifyItemChanged(i);
        }

    }

    /**
     * Hides every view of the holder, then shows those the item has.
     */
    public void bindItem(final CheckHolder holder, final int position){

        CheckItem item = (CheckItem) items.get(position);
        // A recycled holder may still show the views of the item it held before.
        holder.hideViews();

        if (item.getTitle() != null){
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(item.getTitle());
            // With a title above it, the subtitle sits on the left; without one it moves to the
            // right. The gravity is set even when the subtitle itself stays hidden.
            holder.subtitleView.setGravity(Gravity.LEFT);
        } else {
            holder.subtitleView.setGravity(Gravity.RIGHT);
        }
        if (item.getSubtitle() != null){
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(item.getSubtitle());
        }

        if (item.getDetail() != null){
            holder.detailView.setVisibility(View.VISIBLE);
            holder.detailView.setText(item.getDetail());
        }

        if (item.isCheckable()){
            holder.checkBox.setVisibility(View.VISIBLE);
            // setChecked invokes the holder's OnCheckedChangeListener whenever the state changes,
            // so it is taken off while binding and no toggle is reported.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.isChecked());
            holder.checkBox.setOnCheckedChangeListener(holder);
        }

        if (item.getExtra() != null){
            holder.extraView.setVisibility(View.VISIBLE);
            holder.extraView.setText(item.getExtra());
        }

    }


    /**
     * The holder is both the row's click listener and the checkbox's change listener. A click
     * toggles the box, and the box's own change handler then does the reporting.
     */
    public static class CheckHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CheckBox.OnCheckedChangeListener{

        final TextView titleView, subtitleView, detailView, extraView;
        final CheckBox checkBox;
        final CheckListAdapter adapter;

        public CheckHolder(View item, CheckListAdapter adapter){
            super(item);
            titleView = item.findViewById(R.id.checkItemTitle);
            subtitleView = item.findViewById(R.id.checkItemSubtitle);
            detailView = item.findViewById(R.id.checkItemDetail);
            extraView = item.findViewById(R.id.checkItemExtra);
            checkBox = item.findViewById(R.id.checkItemBox);

            // Starts with every part hidden, so each view stays gone until bindItem shows it.
            hideViews();

            this.adapter = adapter;
            item.setOnClickListener(this);
            checkBox.setOnCheckedChangeListener(this);
        }

        void hideViews(){
            titleView.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
            detailView.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            extraView.setVisibility(View.GONE);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The item keeps the state, so a later bind shows it rather than the first one.
            ((CheckItem) adapter.items.get(getAdapterPosition())).setChecked(isChecked);

            // The item is updated before this check, so a direct tap on the box is kept even when
            // no listener is set.
            if (adapter.listener == null) return;

            adapter.listener.onItemChecked(getAdapterPosition(), isChecked);
        }

        @Override
        public void onClick(View v) {

            // Without a listener the click does nothing at all, not even toggling a visible
            // checkbox.
            if (adapter.listener == null) return;

            // A visible checkbox turns a row click into a toggle, which is reported through
            // onItemChecked. Only rows without a checkbox report onItemClick.
            if (checkBox.getVisibility() == View.VISIBLE){
                // This setChecked fires onCheckedChanged above, which stores the new state in the
                // item and calls onItemChecked.
                checkBox.setChecked(!checkBox.isChecked());
            } else {
                adapter.listener.onItemClick(getAdapterPosition());
            }

        }

    }

    public interface CheckListener {

        public void onItemChecked(int position, boolean isChecked);
        public void onItemClick(int position);

    }

    /**
     * Only one listener is held, and a later setListener replaces it.
     */
    private CheckListener listener;

    public void setListener(CheckListener listener) {
        this.listener = listener;
    }

    @Override
    public CheckHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View item =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_check, parent, false);

        return new CheckHolder(item, this);

    }

    @Override
    public void onBindViewHolder(CheckListAdapter.CheckHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
