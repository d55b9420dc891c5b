/*
 * Builds a dialog with two labelled spinners, one for Bluetooth outputs and one for the rest, each
 * preselected from the size passed in. On Save the chosen spinner positions are turned back into
 * sizes through the same SIZES table, and both sizes reach the listener in one call. Cancel
 * reports nothing.
 */
package app.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the audio buffer size (in bursts) for Bluetooth outputs and for all other outputs. Save
 * hands both to the listener.
 */
public class BufferSizeDialog {

    public interface BufferSizeListener {
        void onBufferSizeSelected(int bufferBT, int bufferNonBT);
    }

    /**
     * Spinner position i shows and returns SIZES[i], so reordering or changing this table changes
     * both the labels and the values saved.
     */
    private static final int[] SIZES = {4, 8, 16, 32, 64, 128, 256};

    private final Context context;
    private final int bufferBT;
    private final int bufferNonBT;
    private final BufferSizeListener listener;

    public BufferSizeDialog(Context context, int bufferBT, int bufferNonBT, BufferSizeListener listener) {
        this.context = context;
        this.bufferBT = bufferBT;
        this.bufferNonBT = bufferNonBT;
        this.listener = listener;
    }

    // A size not in the list selects the default of 32.
    private Spinner addRow(LinearLayout layout, String label, int size) {
        List<String> names = new ArrayList<>();
        // Index 3 is the 32 entry. For example, a stored size of 48 matches nothing and leaves 32
        // selected, while 64 selects index 4.
        int selected = 3;
        for (int i = 0; i < SIZES.length; i++) {
            names.add(String.valueOf(SIZES[i]));
            if (SIZES[i] == size) selected = i;
        }

        TextView labelView = new TextView(context);
        labelView.setText(label);
        Spinner spinner = new Spinner(context);
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(selected);

        layout.addView(labelView);
        layout.addView(spinner);
        return spinner;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // This is 20 dp turned into pixels: with a density of 2 the padding is 40 px. The bottom
        // padding is left at 0.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);

        Spinner btSpinner = addRow(layout, "Bluetooth", bufferBT);
        Spinner nonBtSpinner = addRow(layout, "Other outputs", bufferNonBT);

        new AlertDialog.Builder(context)
                .setTitle("Audio Buffer Size")
                .setView(layout)
                .setPositiveButton("Save", (dialog, which) -> listener.onBufferSizeSelected(
                        SIZES[btSpinner.getSelectedItemPosition()], SIZES[nonBtSpinner.getSelectedItemPosition()]))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
