package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The beat display: one cell per matra, the first half in the upper row and the rest in the lower
 * row, each showing its bol. The current beat is marked, the progress bar shows the sub-beat steps,
 * and each beat can vibrate. With the delay enabled every update is shown delayMs later, so the
 * display stays with audio that reaches the ear late (Bluetooth).
 */
public class BurstController {
    // Sub-beat steps in one beat, as the engine reports them (0 to STEPS - 1).
    private static final int STEPS = 4;
    private static final int MARK_COLOR = 0xFFE65100;

    private final TextView[] cells;
    private ColorStateList textColors;
    private final ProgressBar progressBar;
    private final Vibrator vibrator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int delayMs;
    private boolean delayEnabled;
    private boolean vibrationEnabled;
    private boolean subBeatsEnabled;
    private int current = -1;

    public BurstController(int matra, ViewGroup upper, ViewGroup lower, ProgressBar progressBar,
                           Vibrator vibrator, int delayMs) {
        this.progressBar = progressBar;
        this.vibrator = vibrator;
        this.delayMs = delayMs;
        progressBar.setMax(STEPS);
        progressBar.setVisibility(View.INVISIBLE);
        cells = new TextView[matra];
        int upperCount = (matra + 1) / 2;
        for (int i = 0; i < matra; i++) {
            TextView cell = new TextView(upper.getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setText(String.valueOf(i + 1));
            (i < upperCount ? upper : lower).addView(cell,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            cells[i] = cell;
            textColors = cell.getTextColors();
        }
    }

    /**
     * Syllables are separated by spaces, one a matra. A matra without one shows its number.
     */
    public void setBol(String bol) {
        String[] syllables = bol.trim().split("\\s+");
        for (int i = 0; i < cells.length; i++) {
            cells[i].setText(i < syllables.length && !syllables[i].isEmpty() ? syllables[i] : String.valueOf(i + 1));
        }
    }

    /**
     * beat counts from 0 (the sam).
     */
    public void setBeat(int beat) {
        show(() -> {
            mark(current, false);
            current = beat % cells.length;
            mark(current, true);
            progressBar.setProgress(0);
            if (vibrationEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(30);
                }
            }
        });
    }

    public void setStep(int step) {
        if (subBeatsEnabled) show(() -> progressBar.setProgress(step + 1));
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
        mark(current, false);
        current = -1;
        progressBar.setProgress(0);
    }

    public void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public void setDelayMs(int delayMs) {
        this.delayMs = delayMs;
    }

    public void setDelayEnabled(boolean enabled) {
        delayEnabled = enabled;
    }

    public void setSubBeatsEnabled(boolean enabled) {
        subBeatsEnabled = enabled;
        progressBar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    private void show(Runnable update) {
        if (delayEnabled && delayMs > 0) handler.postDelayed(update, delayMs);
        else update.run();
    }

    private void mark(int index, boolean on) {
        if (index < 0) return;
        cells[index].setSelected(on);
        cells[index].setBackgroundColor(on ? MARK_COLOR : Color.TRANSPARENT);
        if (on) cells[index].setTextColor(Color.WHITE); else cells[index].setTextColor(textColors);
    }
}
