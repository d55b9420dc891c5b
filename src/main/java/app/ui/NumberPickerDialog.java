/*
 * Holds one int value that the slider, the step buttons and the optional tap button all change
 * through change, which redraws the views and, with live update, reports at once. show remembers
 * the opening value and builds the views. Tap tempo and the hint are read only when show builds
 * the views, while the other flags are read at each change. Save and Cancel then decide what the
 * listener finally sees.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks a number between min and max with a slider and -/+ step buttons, optionally by tapping a
 * tempo. With live update every change is reported at once and Cancel reports the opening value
 * again; without it only Save reports.
 */
public class NumberPickerDialog {

    public interface ValueListener {
        void onValueChanged(int value);
    }

    private final Context context;
    private final String title;
    private final String message;
    private final int max;
    private final int min;
    private final ValueListener listener;
    private int value;
    private int openValue;
    private boolean clamped = true;
    private boolean signed;
    private boolean tapTempoEnabled;
    private boolean liveUpdate = true;
    private boolean hintVisible;
    private long firstTap, lastTap;
    private int tapCount;
    private TextView valueText;
    private SeekBar slider;

    public NumberPickerDialog(Context context, String title, String message, int max, int min, int value,
                              ValueListener listener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.max = max;
        this.min = min;
        this.listener = listener;
        this.value = value;
    }

    /**
     * Clamped step buttons stop at min and max; otherwise they wrap round to the other end.
     */
    public void setClamped(boolean clamped) {
        this.clamped = clamped;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void setTapTempoEnabled(boolean enabled) {
        this.tapTempoEnabled = enabled;
    }

    public void setLiveUpdate(boolean liveUpdate) {
        this.liveUpdate = liveUpdate;
    }

    public void setHintVisible(boolean visible) {
        this.hintVisible = visible;
    }

    /**
     * Sets the value shown without reporting it.
     */
    public void setValue(int value) {
        this.value = value;
        // Before show the views do not exist yet and updateViews returns at once; the new value
        // appears when show runs.
        updateViews();
    }

    public void show() {
        // Each opening starts a fresh tap count and a new value to return to on Cancel.
        openValue = value;
        tapCount = 0;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);

        TextView hint = new TextView(context);
        hint.setText(message);
        hint.setVisibility(hintVisible ? View.VISIBLE : View.GONE);
        layout.addView(hint);

        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        valueText.setTextSize(28);
        layout.addView(valueText);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(stepButton("-", -1));
        slider = new SeekBar(context);
        // The slider runs from 0 to max - min, and progress p stands for min + p. For example, min
        // 40 and max 240 give a slider of 0 to 200, where 100 means 140.
        slider.setMax(max - min);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count. The setProgress call in updateViews also fires this
                // listener, and without the check each value would be reported a second time.
                if (fromUser) change(min + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        row.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(stepButton("+", 1));
        layout.addView(row);

        if (tapTempoEnabled) {
            Button tap = new Button(context);
            tap.setText("Tap");
            tap.setOnClickListener(v -> tap());
            layout.addView(tap);
        }
        updateViews();

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("Save", (dialog, which) -> {
                    // With live update every change was already reported, so Save only closes the
                    // dialog.
                    if (!liveUpdate) listener.onValueChanged(value);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> cancel())
                .setOnCancelListener(dialog -> cancel())
                .show();
    }

    private Button stepButton(String text, int step) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> {
            int next = value + step;
            // Example with min 1 and max 10: + at 10 stays 10 when clamped and wraps to 1
            // otherwise; - at 1 stays 1 or wraps to 10.
            if (next > max) next = clamped ? max : min;
            if (next < min) next = clamped ? min : max;
            change(next);
        });
        return button;
    }

    /**
     * Taps more than two seconds apart start a new count. From the second tap on, the value is the
     * tempo of the average interval: bpm = 60000 / interval in ms.
     */
    private void tap() {
        long now = SystemClock.uptimeMillis();
        // The first tap, or one coming over two seconds after the last, starts counting again from
        // this tap.
        if (tapCount == 0 || now - lastTap > 2000) {
            firstTap = now;
            tapCount = 0;
        }
        lastTap = now;
        tapCount++;
        if (tapCount > 1 && lastTap > firstTap) {
            // This is the average gap over all taps. Taps at 0, 500 and 1000 ms give 1000 / 2 =
            // 500 ms, so the value is 60000 / 500 = 120, then held within min and max.
            long interval = (lastTap - firstTap) / (tapCount - 1);
            change(Math.max(min, Math.min(max, (int) (60000 / interval))));
        }
    }

    private void cancel() {
        // Only with live update has the listener seen other values, so only then is the opening
        // value reported again. The field is reset either way.
        if (liveUpdate && value != openValue) change(openValue);
        value = openValue;
        updateViews();
    }

    private void change(int newValue) {
        value = newValue;
        updateViews();
        if (liveUpdate) listener.onValueChanged(value);
    }

    private void updateViews() {
        if (valueText == null) return;
        // Signed display puts + before positive numbers only; 0 and negative values show as usual.
        valueText.setText(signed && value > 0 ? "+" + value : String.valueOf(value));
        slider.setProgress(value - min);
    }
}
