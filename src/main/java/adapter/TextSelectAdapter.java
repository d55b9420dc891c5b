/*
 * Lists strings with a check mark beside the one equal to the selected string. Each bind sets the
 * text, shows or hides the check, and gives the row click and long-click handlers that carry that
 * row's text. A click reports onSelect after 200 ms, and a long click reports onLongSelect at
 * once. The adapter never changes selected by itself; a caller does that through setSelected.
 */
package adapter;

import com.mikepenz.iconics.IconicsDrawable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.evderio.rhythm.R;

import java.util.List;

public class TextSelectAdapter extends RecyclerView.Adapter<TextSelectAdapter.TextSelectHolder> {

    private List items;
    private Context context;
    private String selected;

    public TextSelectAdapter(Context context, List items, String selected) {
        this.items = items;
        this.context = context;
        this.selected = selected;
    }

    private void notifySelect(String text){
        TextSelectListener listener = this.listener;
        if (listener != null){
            listener.onSelect(text);
        }
    }

    private void onItemClick(String text, View v){
        // The listener is read only when the delayed call runs, so a listener set during those 200
        // ms still gets the call.
        v.postDelayed(() -> notifySelect(text), 200);
    }

    private boolean onItemLongClick(String text, View v){
        TextSelectListener listener = this.listener;
        if (listener != null){
            listener.onLongSelect(text);
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    public String getSelected() {
        return selected;
    }

    public void bindItem(TextSelectHolder holder, int position){

        String item = (String) items.get(position);
        holder.bind(item, context, selected);

        // Set again on every bind, so the handlers carry the text of the row now shown.
        holder.itemView.setOnClickListener(v -> onItemClick(item, v));
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(item, v));

    }


    public static class TextSelectHolder extends RecyclerView.ViewHolder{

        final TextView textView;
        final ImageView iconView;

        public TextSelectHolder(View item){
            super(item);

            textView = item.findViewById(R.id.textSelectTitle);
            iconView = item.findViewById(R.id.textSelectIcon);

        }

        public void bind(String text, Context context, String selected){

            textView.setText(text);
            iconView.setImageDrawable(new IconicsDrawable(context)
                    .icon(FontAwesome.Icon.faw_check)
                    .color(ContextCompat.getColor(context, R.color.colorAccent))
                    .sizeDp(10));
            // Compares with equals, so a null selected checks no row. INVISIBLE keeps the icon's
            // space, so the texts line up whether or not a row is checked.
            iconView.setVisibility(text.equals(selected)? View.VISIBLE: View.INVISIBLE);

        }

    }

    public void setSelected(String selected){
        this.selected = selected;
        // Rebinds every row, because the old and new selected rows can be anywhere in the list.
        notifyDataSetChanged();
    }

    /**
     * The caller has already removed the item from the shared list; this only tells the view.
     */
    public void removeItem(int position){
        notifyItemRemoved(position);
    }

    public interface TextSelectListener{

        void onSelect(String text);
        void onLongSelect(String text);

    }

    private TextSelectAdapter.TextSelectListener listener;

    public void setListener(TextSelectAdapter.TextSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public TextSelectAdapter.TextSelectHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View item =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_text_select, parent, false);

        return new TextSelectAdapter.TextSelectHolder(item);

    }

    @Override
    public void onBindViewHolder(TextSelectHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
