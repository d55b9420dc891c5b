/*
 * Builds the three tabla settings rows from an InstrumentSettings session and, when a row is
 * selected, opens a single-choice list or a number picker for it. Each confirmed choice goes
 * through setValue, which writes the session first and then tells the listener, so a later
 * getItems call shows the new value. The row keys double as the names passed to the listener.
 */
package settings;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.rhythm.R;

import app.instrument.PercussionInstrument;
import app.ui.InstrumentSettings;
import app.ui.NumberPickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tabla rows: bayan scale, sam instrument and sam volume. A chosen value is stored in the session
 * and reported under the row's name.
 */
public class TablaSettings implements SettingsModel {

    public static final String BAYAN_SCALE = "tablaBayanScale";
    public static final String SAM_INSTRUMENT = "tablaSamInstrument";
    public static final String SAM_VOLUME = "tablaSamVolume";

    private final Context context;
    private final PercussionInstrument sam;
    private final String[] scales;
    private final InstrumentSettings settings;
    private final SettingListener listener;

    public TablaSettings(Context context, PercussionInstrument sam, String[] scales, InstrumentSettings settings, SettingListener listener) {
        this.context = context;
        this.sam = sam;
        this.scales = scales;
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public List<CheckItem> getItems() {
        List<CheckItem> items = new ArrayList<>();
        // Stored positions index straight into the arrays, so they must lie within them; e.g.
        // position 3 over the scales C, C#, D, D#... shows "D#".
        items.add(new CheckItem(BAYAN_SCALE, "Bayan Scale", "Scale of the bayan (the bass drum).", null, scales[settings.getTablaBayanScalePosition()]));
        items.add(new CheckItem(SAM_INSTRUMENT, "Sam Instrument", "Instrument played on the sam.", null, sam.getNames()[settings.getSamInstrument()]));
        // The volume is shown as a percentage, e.g. a stored 31 becomes "31%".
        items.add(new CheckItem(SAM_VOLUME, "Sam Volume", "Volume of the sam instrument.", null, settings.getSamVolume() + "%"));
        return items;
    }

    public void selectItem(String name) {
        if (BAYAN_SCALE.equals(name)) {
            showChoices("Bayan Scale", scales, settings.getTablaBayanScalePosition(), name);
        } else if (SAM_INSTRUMENT.equals(name)) {
            showChoices("Sam Instrument", sam.getNames(), settings.getSamInstrument(), name);
        } else if (SAM_VOLUME.equals(name)) {
            // The picked number is routed through setValue just like the list choices, under the
            // same row key.
            new NumberPickerDialog(context, "Sam Volume", context.getString(R.string.volume_percent), 100, 0,
                    settings.getSamVolume(), value -> setValue(name, value)).show();
        }
    }

    private void showChoices(String title, String[] names, int selected, String name) {
        new MaterialDialog.Builder(context)
                .title(title)
                .items(Arrays.asList(names))
                .itemsCallbackSingleChoice(selected, (dialog, view, which, text) -> {
                    setValue(name, which);
                    return true;
                })
                .show();
    }

    private void setValue(String name, int value) {
        if (BAYAN_SCALE.equals(name)) {
            settings.setTablaBayanScalePosition(value);
        } else if (SAM_INSTRUMENT.equals(name)) {
            settings.setSamInstrument(value);
        } else {
            settings.setSamVolume(value);
        }
        // The listener hears only after the session is written, with the row key and the raw
        // value.
        listener.onValueChanged(name, value);
    }
}
