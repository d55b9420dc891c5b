/*
 * Shows one row per notation symbol, each with a scrolling picker, its 1-based position and a
 * clear button. Every holder gets its own NotationParser and fills its picker with that parser's
 * symbols once, when the holder is created. bindItem then only moves the selection to the row's
 * symbol and wires the callbacks. Picks and clear clicks reach the single PickerListener with the
 * row's current adapter position, and are dropped when the row no longer has a position.
 */
package adapter;

import com.mikepenz.iconics.IconicsDrawable;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.evderio.rhythm.R;
import com.evderio.rhythm.helper.PickerView;

import app.instrument.NotationParser;

import java.util.ArrayList;
import java.util.Arrays;

public class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.PickerHolder> {

    /**
     * Each element is read as a String symbol.
     */
    private ArrayList items;
    private Context context;

    public PickerAdapter(Context context, ArrayList items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public PickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View item =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_picker_view, parent, false);
        return new PickerHolder(item);

    }

    private PickerListener pickerListener;

    public void setListener(PickerListener listener) {
        this.pickerListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PickerHolder holder, int position) {
        bindItem(holder, position);
    }

    public static class PickerHolder extends RecyclerView.ViewHolder{

        final LinearLayout container;
        final PickerView pickerView;
        final MaterialButton clearButton;
        final TextView indexView;
        /**
         * A parser for each holder; it supplies the picker's symbol list and maps a symbol back to
         * its index.
         */
        final NotationParser pickerData = new NotationParser();

        public PickerHolder(View item) {
            super(item);

            container = item.findViewById(R.id.taalPickerContainer);
            pickerView = item.findViewById(R.id.taalPicker);
            clearButton = item.findViewById(R.id.pickerClear);
            indexView = item.findViewById(R.id.taalPickerIndex);

            pickerView.setButtonIconType(PickerView.ARROW_ICON_TYPE);
            pickerView.setItems(Arrays.asList(pickerData.getSymbols()));

        }

        private void onClearClick(PickerListener listener, View v){

            // getAdapterPosition is -1 while the row has no position in the adapter, and then no
            // onClear is sent.
            int index = getAdapterPosition();

            if (listener != null && index != -1) {
                listener.onClear(index);
            }

        }

        /**
         * The listener is captured at bind time, so a listener set after a row is bound reaches
         * that row only once it binds again.
         */
        public void bind(String symbol, Context context, PickerListener listener){

            pickerView.setSelectedIndex(pickerData.indexOfSymbol(symbol));

            // The label shows the position plus one, so 0 displays as "1".
            indexView.setText(String.valueOf(getAdapterPosition() + 1));

            // The icon and both handlers are replaced on each bind, so a recycled holder keeps
            // none from its earlier row.
            clearButton.setIcon(new IconicsDrawable(context)
                    .icon(FontAwesome.Icon.faw_trash)
                    .color(Color.WHITE)
                    .sizeRes(R.dimen.default_cut));
            clearButton.setOnClickListener(v -> onClearClick(listener, v));

            pickerView.setCallback(new PickerView.SelectionCallback() {
                @Override
                public void onIndexSelected(int index, String text) {

                    // Read at selection time rather than bind time, so a row that has moved since
                    // binding still reports its current position.
                    int i = getAdapterPosition();

                    if (listener != null && i != -1) {
                        listener.onPick(i ,text);
                    }

                }

                @Override
                public void onDisabledClick() {

                }
            });


        }

    }

    public interface PickerListener {

        void onPick(int index, String selected);
        void onClear(int index);

    }

    public void bindItem(final PickerAdapter.PickerHolder holder, final int position){

        String item = (String) items.get(position);

        holder.bind(item, context, pickerListener);

    }

}
