/*
 * Builds the tanpura settings rows, a pattern choice plus one volume row for each of strings 1 to
 * 4, from the session and the drone config. Selecting a row opens a single-choice list of the
 * drone's tala names or a number picker. A confirmed value is written to the session and then
 * reported to the listener under the row's key, so a later getItems call shows it.
 */
package settings;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.rhythm.R;

import app.instrument.RhythmConfig;
import app.ui.InstrumentSettings;
import app.ui.NumberPickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tanpura rows: pattern and the volumes of the four strings. A chosen value is stored in the
 * session and reported under the row's name.
 */
public class TanpuraSettings implements SettingsModel {

    public static final String PATTERN = "tanpuraPattern";
    public static final String STRING_VOLUME = "tanpuraStringVolume";

    private final Context context;
    private final RhythmConfig drone;
    private final InstrumentSettings settings;
    private final SettingListener listener;

    public TanpuraSettings(Context context, RhythmConfig drone, InstrumentSettings settings, SettingListener listener) {
        this.context = context;
        this.drone = drone;
        this.settings = settings;
        this.listener = listener;
    }

    // A string with no stored volume plays at the drone's own level.
    private int getStringVolume(int string) {
        int volume = settings.getTanpuraStringVolume(string);
        // -1 marks an unset volume, so a stored 0 still counts as a real, silent level.
        return volume == -1 ? drone.getAccent(string) : volume;
    }

    @Override
    public List<CheckItem> getItems() {
        List<CheckItem> items = new ArrayList<>();
        items.add(new CheckItem(PATTERN, "Pattern", "Order in which the strings are plucked.", null, drone.getTalaNames()[settings.getTanpuraPattern()]));
        for (int i = 1; i <= 4; i++) {
            // Row keys are the prefix plus the string number, e.g. "tanpuraStringVolume3", which
            // selectItem parses back.
            items.add(new CheckItem(STRING_VOLUME + i, "String " + i + " Volume", null, null, getStringVolume(i) + "%"));
        }
        return items;
    }

    public void selectItem(String name) {
        if (PATTERN.equals(name)) {
            new MaterialDialog.Builder(context)
                    .title("Pattern")
                    .items(Arrays.asList(drone.getTalaNames()))
                    .itemsCallbackSingleChoice(settings.getTanpuraPattern(), (dialog, view, which, text) -> {
                        settings.setTanpuraPattern(which);
                        listener.onValueChanged(name, which);
                        return true;
                    })
                    .show();
        } else if (name.startsWith(STRING_VOLUME)) {
            // The text after the prefix is the string number; e.g. "tanpuraStringVolume4" yields
            // 4, and a key with no numeric suffix throws NumberFormatException.
            int string = Integer.parseInt(name.substring(STRING_VOLUME.length()));
            new NumberPickerDialog(context, "String " + string + " Volume", context.getString(R.string.volume_percent), 100, 0,
                    getStringVolume(string), value -> {
                        // The picker starts at the effective volume, and storing here replaces the
                        // -1 marker with an explicit level.
                        settings.setTanpuraStringVolume(string, value);
                        listener.onValueChanged(name, value);
                    }).show();
        }
    }
}
