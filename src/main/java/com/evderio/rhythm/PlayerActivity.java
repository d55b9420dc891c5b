/*
 * Runs the playback screen for one taal. It reads the taal from saved state or the launching
 * intent, builds the tabla, tanpura, sam, swar mandal and manjeera models from InstrumentSettings,
 * and passes them to a RhythmPlayer that starts at once. The player reports back through
 * PlayerListener: onReady wires the pickers and number dialogs, onInstrumentLoaded feeds in
 * samples, and the change callbacks write each new value to settings and to button labels.
 * Instruments are addressed by integer id: 0 tabla, 1 tanpura, 2 sam, 3 swar mandal, 4 manjeera.
 * Editor activities return their choices through result launchers, and those handlers push the
 * choices into the engine.
 */
package com.evderio.rhythm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.evderio.rhythm.helper.PickerView;
import com.evderio.rhythm.model.ManjeeraVariation;
import com.evderio.rhythm.model.Raag;
import com.evderio.rhythm.model.Taal;
import com.evderio.rhythm.model.TaalVariation;

import base.BaseActivity;

import app.ui.AdBannerManager;
import app.ui.AppPrefs;
import app.ui.AssetFileHelper;
import app.ui.BurstController;
import app.ui.InstrumentSettings;
import app.ui.NumberPickerDialog;
import app.ui.Stopwatch;

import app.instrument.ManjeeraRhythm;
import app.instrument.PercussionInstrument;
import app.instrument.RhythmConfig;
import app.instrument.RhythmPlayer;
import app.instrument.SwarmandalInstrument;
import app.instrument.TablaInstrument;
import app.instrument.TanpuraInstrument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Also acts as the engine's listener: initEngine passes this object to the RhythmPlayer
 * constructor, so the PlayerListener overrides below run when the engine reports loading,
 * playback, beats and value changes.
 */
public class PlayerActivity extends BaseActivity implements RhythmPlayer.PlayerListener  {

    /**
     * Drives the two beat indicators, the progress bar and vibration. onCreate sizes it to the
     * taal's matra count, and refreshControls resets it whenever playback stops.
     */
    private BurstController beatDisplay;
    /**
     * Shows the stopwatch lap count, which goes up on every beat 1 and clears when the tabla
     * stops.
     */
    private TextView hitCountText;
    private TextView delayText;
    /**
     * Shows the stopwatch's total lap count next to the current lap count.
     */
    private TextView cycleCountText;
    private MaterialButton playButton, tablaPlayButton, tanpuraPlayButton, swarMandalPlayButton, manjeeraPlayButton;
    private View tablaLayout, manjeeraLayout;
    private PickerView arohaPicker;
    private TextView upperBolText, lowerBolText, countdownText;
    /**
     * Created in initEngine and null before that, which is why onPause, onResume, onDestroy and
     * handleSettingsResult check it first.
     */
    private RhythmPlayer audioEngine;
    /**
     * Taken from the saved instance state when there is one, otherwise from the launching intent.
     * onSaveInstanceState writes it back so it survives recreation.
     */
    private Taal taal;
    /**
     * Started when the tabla starts, lapped on each beat 1, and paused then reset when the tabla
     * stops. Its tick listener fills the two bol text views.
     */
    private Stopwatch stopwatch = new Stopwatch();
    /**
     * Comes from the intent extra "raags". The stored swar mandal raag position is an index into
     * this list, so its order must stay fixed.
     */
    private ArrayList<Raag> raags;
    /**
     * The taal's favourite flag as it stood when the screen opened.
     */
    private boolean wasFavorite;

    /**
     * Settings store keyed by the taal name. Most getters and setters below read or write values
     * for that taal only.
     */
    private InstrumentSettings settings;

    /**
     * The sam, drone, manjeera and swar mandal models are kept as fields because pickers and
     * editor results change them in place and then send the whole model to the engine again.
     */
    private PercussionInstrument sam;
    private RhythmConfig drone;
    private ManjeeraRhythm manjeera;
    private SwarmandalInstrument swarMandal;

    /**
     * The number dialogs are built in onReady and stay null until then. The button listeners that
     * open them only work after the engine is ready.
     */
    private NumberPickerDialog tablaVolume, tanpuraVolume, swarMandalVolume, manjeeraVolume;
    private NumberPickerDialog tablaTempo, tanpuraTempo, swarMandalTempo;
    private NumberPickerDialog tablaPitchTuner, tanpuraPitchTuner, swarMandalPitchTuner;

    /**
     * Counts the busy signals that have not yet been matched by an idle signal. progressShown
     * stops showProgress from being called again while the count stays above zero.
     */
    private int activeTaskCount = 0;
    private boolean progressShown = false;
    /**
     * Results from the instrument and swar editors arrive here. The launcher is registered as a
     * field initializer because AndroidX requires registration before the activity is started.
     */
    private final ActivityResultLauncher instrumentSettingsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> handleInstrumentResult(result)
            );

    /**
     * Used by the Settings menu item. Its result can change the audio buffer sizes or the A4
     * reference.
     */
    private final ActivityResultLauncher settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleSettingsResult(result)
    );

    /**
     * Runs as two 100 ms halves. The icon shrinks to zero, the favourite flag flips inside the end
     * action, and the redrawn icon grows back with an overshoot. Swapping the icon while the view
     * is at zero size keeps the change out of sight.
     */
    private void toggleFavorite(ImageView view) {
        // Shrink the icon, toggle the favourite state, then pop it back
        view.animate()
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(100)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {

                        // The stored favourites list, keyed by taal name, and the model's own flag
                        // are changed together so the two agree.
                        if(taal.isFav()) {
                            AppPrefs.removeFavTaal(context,taal.getName());
                            taal.setFav(false);
                        } else {
                            AppPrefs.addFavTaal(context,taal.getName());
                            taal.setFav(true);
                        }

                        // Update UI content
                        updateFavoriteIcon(view);

                        // Play entrance animation (pop into place)
                        view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setInterpolator(new OvershootInterpolator())
                                .setDuration(100)
                                .start();
                    }
                }).start();
    }

    /**
     * Draws faw_star1 while the taal is a favourite and faw_star otherwise. It is called after
     * each flip in toggleFavorite and when the menu is built.
     */
    private void updateFavoriteIcon(ImageView view) {
        view.setImageDrawable(
                new IconicsDrawable(context)
                        .icon(taal.isFav() ? FontAwesome.Icon.faw_star1 : FontAwesome.Icon.faw_star)
                        .color(ContextCompat.getColor(context, R.color.dark_gray))
                        .sizeDp(24));
    }


    /**
     * Updates the play buttons, layouts and counters to match the player state.
     */
    private void refreshControls() {
        // Engine callbacks can arrive while the activity is finishing or destroyed, or while the
        // decor view has no window token. In those cases the refresh is skipped and no view is
        // touched.
        if (isFinishing() || isDestroyed() || getWindow() == null
                || getWindow().getDecorView().getWindowToken() == null) {
            return;
        }

        // While any instrument plays, the main button shows the stop text in its selected state.
        // Otherwise it shows the start text and the beat display is cleared.
        if (audioEngine.isAnyInstrumentPlaying()) {
            playButton.setText(R.string.stop_constant_playback);
            playButton.setSelected(true);
        } else {
            playButton.setText(R.string.start_continuous_playback);
            playButton.setSelected(false);
            beatDisplay.reset();
        }

        // Each play button shows a stop icon while its instrument plays. A stopped tabla also
        // clears the beat display, even if other instruments keep playing.
        if (audioEngine.isInstrumentPlaying(0)) {
            tablaPlayButton.setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_stop).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        } else {
            tablaPlayButton.setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_play).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
            beatDisplay.reset();
        }
        if (audioEngine.isInstrumentPlaying(1)) {
            tanpuraPlayButton.setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_stop).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        } else { tanpuraPlayButton.setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_play).color(Color.WHITE).sizeRes(R.dimen.button_icon_size)); }

        if (audioEngine.isInstrumentPlaying(3)) {
            swarMandalPlayButton.setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_stop).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        } else { swarMandalPlayButton.setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_play).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
            // countdownText stays null until setupScaleOptionsPicker has run in onReady, and
            // this method can be called before that.
            if(countdownText !=null)
                countdownText.setVisibility(View.GONE);
        }
        if (audioEngine.isInstrumentPlaying(4)) {
            manjeeraPlayButton.setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_stop).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        } else { manjeeraPlayButton.setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_play).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));}

        // Only the tabla and manjeera layouts are shown or hidden by the engine's enabled state.
        // The other instrument layouts are not changed here.
        if (audioEngine.isInstrumentEnabled(0)) {
            tablaLayout.setVisibility(View.VISIBLE);
        } else { tablaLayout.setVisibility(View.GONE); }

        if (audioEngine.isInstrumentEnabled(4)) {
            manjeeraLayout.setVisibility(View.VISIBLE);
        } else { manjeeraLayout.setVisibility(View.GONE); }

        // The counters are re-read from the stopwatch on every refresh. Concatenating with ""
        // turns the int into text.
        hitCountText.setText(""+stopwatch.getLapCount());
        cycleCountText.setText(""+stopwatch.getTotalLaps());
    }


    /**
     * The items are the manjeera's variation names, which loadManjeeraVariations has already
     * limited to patterns that fit this taal. The starting index is the variation stored for this
     * taal.
     */
    private void setupManjeeraPicker() {
        PickerView picker = findViewById(R.id.manjeeraPicker);
        picker.setButtonIconType(PickerView.ARROW_ICON_TYPE);

        // Convert array to list
        picker.setItems(Arrays.asList(manjeera.getVariationNames()));
        picker.setSelectedIndex(getManjeeraIndex());

        picker.setCallback(new PickerView.SelectionCallback() {
            @Override
            public void onIndexSelected(int index, String item) {
                // The new index is set on the model and the whole ManjeeraRhythm is sent again.
                // Saving the index happens in onManjeeraChanged, when the engine reports the
                // change.
                manjeera.setVariationIndex(index);
                audioEngine.setManjeera(manjeera);
                logEvent("manjeera-selected", item);
            }

            @Override
            public void onDisabledClick() {
            }
        });
    }

    /**
     * Lists the engine's note names and starts at the stored scale position. Picking a scale stops
     * playback and retunes every pitched instrument through applyTuningForScale. The new scale
     * position itself is stored in onSettingsApplied.
     */
    private void setupScalePicker() {
        PickerView picker = findViewById(R.id.scalePicker);
        picker.setButtonIconType(PickerView.PLUS_ICON_TYPE);

        String[] scales = audioEngine.getNoteNames();
        picker.setItems(Arrays.asList(scales));

        picker.setSelectedIndex(settings.getScalePosition());

        // Because the picker is disabled from the start, a tap goes to onDisabledClick and opens
        // the premium dialog instead of changing the scale.
        picker.setIsEnabled(false);

        picker.setCallback(new PickerView.SelectionCallback() {
            @Override
            public void onIndexSelected(int index, String item) {
                stopPlaybackIfRunning();
                applyTuningForScale(index);
            }

            @Override
            public void onDisabledClick() {
                showPremiumDialog("more scales");
            }
        });
    }


    /**
     * Also looks up countdownText, which onRepeat and refreshControls use. The starting index
     * comes from converting the stored repeat interval back to a position with indexOfInterval.
     */
    private void setupScaleOptionsPicker() {
        countdownText = findViewById(R.id.infoText);
        countdownText.setVisibility(View.GONE);
        PickerView picker = findViewById(R.id.scaleoptionsPicker);
        picker.setButtonIconType(PickerView.ARROW_ICON_TYPE);

        // Convert array to list
        picker.setItems(Arrays.asList(swarMandal.getLabels()));
        picker.setSelectedIndex(swarMandal.indexOfInterval(settings.getSwarMandalRepeatingInterval()));

        picker.setCallback( new PickerView.SelectionCallback() {
            @Override
            public void onIndexSelected(int index, String item) {
                // The labels and the intervals are parallel arrays, so the picker index chooses
                // the interval at the same position. That interval is then applied to the model,
                // the engine and the settings.
                int repeatInterval = swarMandal.getIntervals()[index];
                swarMandal.setRepeatInterval(repeatInterval);
                audioEngine.setRepeatInterval(repeatInterval);
                settings.setSwarMandalRepeatingInterval(repeatInterval);
            }

            @Override
            public void onDisabledClick() {

            }
        });
    }

    /**
     * The names are added in list order, so a picker index is also an index into raags and matches
     * the stored raag position.
     */
    private void setupRaagPicker() {
        PickerView picker = findViewById(R.id.raagPicker);
        picker.setButtonIconType(PickerView.ARROW_ICON_TYPE);

        List<String> names = new ArrayList<>();
        for (Raag raag : raags) {
            names.add(raag.getName());
        }

        picker.setItems(names);
        picker.setSelectedIndex(settings.getSwarMandalRaagPosition());

        picker.setCallback(new PickerView.SelectionCallback() {
            @Override
            public void onIndexSelected(int index, String item) {
                // The direction picker is moved back to the stored direction because
                // applySavedRaagOverrides gives the new raag that same stored direction.
                arohaPicker.setSelectedIndex(settings.getSwarMandalTypeIndex());
                Raag selected = raags.get(index);
                // The list entry is swapped for a copy that carries any aroha or avaroha saved
                // under that raag name. Edits made in the swar editor therefore survive switching
                // to another raag and back.
                selected = applySavedRaagOverrides(selected);

                audioEngine.setRaag(selected);
                logEvent("swarmandal-selected", selected.getName());
            }

            @Override
            public void onDisabledClick() {
            }
        });
    }

    /**
     * Two fixed entries: index 0 is Aroha and index 1 is Avaroha. The index goes straight to
     * setNotesType and to settings. The picker is kept in a field because the raag picker and
     * applyRaag change its selection.
     */
    private void setupArohaPicker() {
        arohaPicker = findViewById(R.id.arohaPicker);
        arohaPicker.setButtonIconType(PickerView.ARROW_ICON_TYPE);

        List<String> names = Arrays.asList("Aroha", "Avaroha");
        arohaPicker.setItems(names);
        arohaPicker.setSelectedIndex(settings.getSwarMandalTypeIndex());

        arohaPicker.setCallback(new PickerView.SelectionCallback() {
            @Override
            public void onIndexSelected(int index, String item) {
                audioEngine.setNotesType(index);
                settings.setSwarMandalTypeIndex(index);
            }

            @Override
            public void onDisabledClick() {
            }
        });
    }

    /**
     * The names are taken in the taal's own order, so a picker index is also a variation index for
     * setVariation and for the stored tabla variation.
     */
    private void setupTaalVariantPicker() {
        PickerView picker = findViewById(R.id.taalVariantPicker);
        picker.setButtonIconType(PickerView.ARROW_ICON_TYPE);

        // Extract variant names
        List<String> names = new ArrayList<>();
        for (TaalVariation v : taal.getVariations()) {
            names.add(v.getName());
        }

        picker.setItems(names);
        picker.setSelectedIndex(getVariationIndex());

        picker.setCallback(new PickerView.SelectionCallback() {
            @Override
            public void onIndexSelected(int index, String item) {
                // getVariationIndex reads from settings, and onVariationSelected writes that
                // value. The lookups below therefore see the newly picked variation only if that
                // callback has already run.
                audioEngine.setVariation(index);
                // Each variation keeps its own saved tempo under its name, and falls back to the
                // variation's default tempo. The value is sent to the engine for the tabla and
                // shown in the tabla tempo dialog.
                int tempo = settings.getTablaTempo(
                        taal.getVariation(getVariationIndex()).getName(),
                        taal.getVariation(getVariationIndex()).getTempo());
                audioEngine.setTempo(tempo, 0);
                tablaTempo.setValue(tempo);
                logEvent("taal-variant-selected", taal.getVariation(getVariationIndex()).getName());
            }

            @Override
            public void onDisabledClick() {
            }
        });
    }

    /**
     * Lists the drone's swara names and starts at the stored tanpura position. Like the scale
     * picker, it is disabled, so taps open the premium dialog. A selection would set the drone's
     * index and send the drone again, and onTanpuraTypeChanged would store it.
     */
    private void setupTanpuraPicker() {
        PickerView picker = findViewById(R.id.tanpuraPicker);
        picker.setButtonIconType(PickerView.ARROW_ICON_TYPE);

        // Convert array to list
        picker.setItems(Arrays.asList(drone.getSwaraNames()));

        picker.setSelectedIndex(settings.getTanpuraPosition());

        picker.setIsEnabled(false);
        picker.setCallback(new PickerView.SelectionCallback() {
            @Override
            public void onIndexSelected(int index, String item) {
                drone.setSelectedIndex(index);
                audioEngine.setDrone(drone);
                logEvent("tanpura-selected", drone.getSelectedSwara());
            }

            @Override
            public void onDisabledClick() {
                showPremiumDialog("more tanpura");
            }
        });
    }
    /**
     * The constructor takes the maximum before the minimum, as the -50 to 50 pitch tuners show.
     * That gives tabla 10 to 720 BPM, tanpura 40 to 150 and swar mandal 60 to 720. The callbacks
     * only forward the value to the engine. Saving and button labels happen in onTempoChanged.
     */
    private void setupTempoSliders() {
        tablaTempo = new NumberPickerDialog(context, "Tabla Tempo",
                getString(R.string.tempo_bpm), 720, 10,
                settings.getTablaTempo(
                        taal.getVariation(getVariationIndex()).getName(),
                        taal.getVariation(getVariationIndex()).getTempo()),
                value -> audioEngine.setTempo(value, 0));
        // Only the tabla tempo dialog offers tap tempo.
        tablaTempo.setTapTempoEnabled( true);

        tanpuraTempo = new NumberPickerDialog(context, "Tanpura Tempo",
                getString(R.string.tempo_bpm), 150, 40,
                settings.getTanpuraTempo(),
                value -> audioEngine.setTempo(value, 1));

        swarMandalTempo = new NumberPickerDialog(context, "Swar Mandal Tempo",
            getString(R.string.tempo_bpm), 720, 60, settings.getSwarMandalTempo(),
            value -> audioEngine.setTempo(value, 3));
    }

    /**
     * Every tuner callback passes the stored scale position, so changing the cents keeps the scale
     * and moves only the fine tuning. The bayan keeps its own stored scale position. The cents are
     * saved per instrument in onSettingsApplied.
     */
    private void setupPitchTuners() {
        // The range is -50 to +50 cents. Changing the tabla tuner retunes the main drum (id 0),
        // the bayan and the sam (id 2).
        tablaPitchTuner = new NumberPickerDialog(context, "Tabla Pitch Tuner",
                getString(R.string.pitch_tuner_cents), 50, -50, settings.getTablaPitchShiftCents(),
                value -> {
                    audioEngine.setInstrumentValues(settings.getScalePosition(), value, 0);
                    audioEngine.setBayanPitch(settings.getTablaBayanScalePosition(), value);
                    audioEngine.setInstrumentValues(settings.getScalePosition(), value, 2);
                });
        tablaPitchTuner.setClamped( false);
        tablaPitchTuner.setSigned(true);

        tanpuraPitchTuner = new NumberPickerDialog(context, "Tanpura Pitch Tuner",
                getString(R.string.pitch_tuner_cents), 50, -50, settings.getTanpuraPitchShiftCents(),
                value -> audioEngine.setInstrumentValues(settings.getScalePosition(), value, 1));
        tanpuraPitchTuner.setClamped( false);
        tanpuraPitchTuner.setSigned(true);

        swarMandalPitchTuner = new NumberPickerDialog(context, "Swar Mandal Pitch Tuner",
                getString(R.string.pitch_tuner_cents), 50, -50, settings.getSwarMandalPitchShiftCents(),
                value -> audioEngine.setInstrumentValues(settings.getScalePosition(), value, 3));
        swarMandalPitchTuner.setClamped( false);
        swarMandalPitchTuner.setSigned(true);
    }

    /**
     * All four volumes run from 0 to 100 percent. The sam's volume (id 2) has no dialog here; it
     * arrives from the instrument editor as tablaSamVolume.
     */
    private void setupVolumeSliders() {
        tablaVolume = new NumberPickerDialog(context, "Tabla Volume",
                getString(R.string.volume_percent), 100, 0, settings.getTablaVolume(),
                value -> audioEngine.setVolume(value, 0));

        tanpuraVolume = new NumberPickerDialog(context, "Tanpura Volume",
                getString(R.string.volume_percent), 100, 0, settings.getTanpuraVolume(),
                value -> audioEngine.setVolume(value, 1));

        swarMandalVolume = new NumberPickerDialog(context, "Swar Mandal Volume",
                getString(R.string.volume_percent), 100, 0, settings.getSwarMandalVolume(),
                value -> audioEngine.setVolume(value, 3));

        manjeeraVolume = new NumberPickerDialog(context, "Manjeera Volume",
                getString(R.string.volume_percent), 100, 0, settings.getManjeeraVolume(),
                value -> audioEngine.setVolume(value, 4));
    }

    /**
     * The manjeera variation is stored per taal name, so each taal remembers its own choice.
     */
    private int getManjeeraIndex() {
        return settings.getManjeeraVariation(taal.getName());
    }


    /**
     * Builds the ids to start from the master-play switches, in the fixed order 0, 1, 3, 4. The
     * sam id 2 is never in the list. For example, with only the tabla and manjeera switches on,
     * the list is [0, 4].
     */
    private List getActiveInstruments() {
        List<Integer> active = new ArrayList<>();
        if (settings.isTablaMasterPlay()) active.add(0);
        if (settings.isTanpuraMasterPlay()) active.add(1);
        if (settings.isSwarMandalMasterPlay()) active.add(3);
        if (settings.isManjeeraMasterPlay()) active.add(4);
        return active;
    }
    
    /**
     * The tabla variation index is stored per taal name. Many lookups go through this method, so
     * they all follow whatever onVariationSelected last saved.
     */
    private int getVariationIndex() { return settings.getTablaVariation(taal.getName()); }

    /**
     * Each value button opens the matching number dialog through resetVolume, resetTempo or
     * resetPitchTuner. The manjeera has only a volume button. These dialogs exist only after
     * onReady.
     */
    private void setupClickListeners() {
        findViewById(R.id.resetTablaVolumeBtn).setOnClickListener(v -> resetVolume(0));
        findViewById(R.id.resetTablaTempoBtn).setOnClickListener(v -> resetTempo(0));
        findViewById(R.id.resetTablaPitchBtn).setOnClickListener(v -> resetPitchTuner(0));

        findViewById(R.id.resetTanpuraVolumeBtn).setOnClickListener(v -> resetVolume(1));
        findViewById(R.id.resetTanpuraTempoBtn).setOnClickListener(v -> resetTempo(1));
        findViewById(R.id.resetTanpuraPitchBtn).setOnClickListener(v -> resetPitchTuner(1));

        findViewById(R.id.resetSwarMandalVolumeBtn).setOnClickListener(v -> resetVolume(3));
        findViewById(R.id.resetSwarMandalTempoBtn).setOnClickListener(v -> resetTempo(3));
        findViewById(R.id.resetSwarMandalPitchBtn).setOnClickListener(v -> resetPitchTuner(3));

        findViewById(R.id.resetManjeeraVolumeBtn).setOnClickListener(v -> resetVolume(4));

        playButton.setOnClickListener(v -> togglePlayback());

        tablaPlayButton.setOnClickListener(v -> togglePlayInstrument(0));
        tanpuraPlayButton.setOnClickListener(v -> togglePlayInstrument(1));
        swarMandalPlayButton.setOnClickListener(v ->  togglePlayInstrument(3));
        manjeeraPlayButton.setOnClickListener(v -> togglePlayInstrument(4));

        // The stored flag is the source of truth. It is read, inverted, sent to the engine, saved,
        // and then shown as a bell or crossed-bell icon.
        findViewById(R.id.samButton).setOnClickListener( v->{
            boolean enabled = !settings.isSamEnabled();
            audioEngine.setSamEnabled(enabled);
            AppPrefs.showToast(context,"Tabla Sam: " + (enabled ? "Enabled" : "Disabled"));
            settings.setSamEnabled(enabled);
            ((MaterialButton) findViewById(R.id.samButton)).setIcon(new IconicsDrawable(context).icon(enabled ? FontAwesome.Icon.faw_bell1 : FontAwesome.Icon.faw_bell_slash1).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        });

        // Instrument settings buttons
        findViewById(R.id.samSettingsButton).setOnClickListener(v -> {
            // Each editor launch first stops playback. The sam editor receives the sam model and
            // the note names, and its result comes back to handleInstrumentResult with instrument
            // id 0.
            stopPlaybackIfRunning();
            Intent intent = new Intent(this, InstrumentSettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("taalName", taal.getName());
            intent.putExtra("instrument", 0);
            intent.putExtra("sam", sam);
            intent.putExtra("scales", audioEngine.getNoteNames());
            instrumentSettingsLauncher.launch(intent);
        });

        findViewById(R.id.tanpuraSettingsButton).setOnClickListener(v -> {
            // The tanpura editor receives the drone. Its result carries the pattern and the four
            // string volumes under instrument id 1.
            stopPlaybackIfRunning();
            Intent intent = new Intent(this, InstrumentSettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("taalName", taal.getName());
            intent.putExtra("instrument", 1);
            intent.putExtra("drone", drone);
            instrumentSettingsLauncher.launch(intent);
        });

        findViewById(R.id.swarMandalSettingsButton).setOnClickListener(v -> {
            // The swar editor receives both the engine's current, possibly edited raag and the
            // unedited list entry at the stored position. Its result brings the edited raag back
            // under instrument id 3.
            stopPlaybackIfRunning();
            Intent intent = new Intent(this, SwarEditorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("taalName", taal.getName());
            intent.putExtra("instrument", 3);
            intent.putExtra("raag", audioEngine.getRaag());
            intent.putExtra("originalRaag", raags.get(settings.getSwarMandalRaagPosition()));
            instrumentSettingsLauncher.launch(intent);
        });

        findViewById(R.id.sessionSettingsButton).setOnClickListener(v -> {
            // The session screen is started with plain startActivity, and this activity then
            // finishes, so no result comes back here. The taal and the raag list are passed along
            // to that screen.
            stopPlaybackIfRunning();
            Intent intent = new Intent(this, SessionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("taalName", taal.getName());
            intent.putExtra("taal", taal);
            intent.putExtra("raags", raags);
            startActivity(intent);
            finish();
        });

    }

    /**
     * Builds every instrument from the stored settings and only then creates the engine, which
     * takes them all in its constructor. The pickers and dialogs that call into the engine are set
     * up later, in onReady.
     */
    private void initEngine() {
        // Instruments Initialization
        drone = new RhythmConfig(settings.getTanpuraPosition(), settings.getTanpuraPattern());
        // For tanpura strings 1 to 4, a stored volume of -1 means nothing has been saved yet, so
        // the drone's own accent is written to settings unchanged. Otherwise the stored percent
        // becomes a fraction; for example, 80 becomes 0.8.
        for (int i = 1; i <= 4; i++) {
            int volume = settings.getTanpuraStringVolume(i);
            if (volume == -1) settings.setTanpuraStringVolume(i, drone.getAccent(i));
            else drone.setAccent(i, volume * 0.01);
        }
        // The variation at the stored index provides both the name used as the tempo key and the
        // default tempo. The tabla and the manjeera both use them.
        TaalVariation variation = taal.getVariation(getVariationIndex());
        TablaInstrument tabla = new TablaInstrument(settings.getTablaTempo(variation.getName(), variation.getTempo()), settings.getTablaVolume(), settings.getScalePosition(), settings.getTablaPitchShiftCents(), getVariationIndex(),settings.getTablaBayanScalePosition());
        TanpuraInstrument tanpura = new TanpuraInstrument(settings.getTanpuraTempo(), settings.getTanpuraVolume(), settings.getScalePosition(), settings.getTanpuraPitchShiftCents());

        // The sam takes its tempo, scale and pitch from the tabla built just above, so the two
        // start in step.
        sam = new PercussionInstrument(tabla.getTempo(), settings.getSamVolume(), tabla.getScale(), tabla.getPitchTuner(), settings.getSamInstrument(), settings.isSamEnabled());
        // The raag at the stored position, with any saved aroha and avaroha, becomes the engine's
        // starting raag.
        Raag raag = applySavedRaagOverrides(raags.get(settings.getSwarMandalRaagPosition()));
        swarMandal = new SwarmandalInstrument(settings.getSwarMandalTempo(), settings.getSwarMandalVolume(), settings.getScalePosition(), settings.getSwarMandalPitchShiftCents(), settings.getSwarMandalRepeatingInterval());
        // The manjeera has no tempo or pitch setting of its own here. It uses the tabla's tempo
        // for the current variation and the tabla's cents.
        manjeera = new ManjeeraRhythm(settings.getTablaTempo(variation.getName(), variation.getTempo()), settings.getManjeeraVolume(), settings.getScalePosition(), settings.getTablaPitchShiftCents(), getManjeeraIndex(), false);
        // The variations must be loaded before the info text below counts them and before onReady
        // builds the manjeera picker from them.
        loadManjeeraVariations();
        ((TextView) findViewById(R.id.manjeeraInfo)).setText(getResources().getQuantityString(R.plurals.layakari_count, manjeera.getVariations().size(), manjeera.getVariations().size()));
        ((TextView) findViewById(R.id.taalInfo)).setText(getResources().getQuantityString(R.plurals.laya_count, taal.getVariations().size(), taal.getVariations().size()));
        ((TextView) findViewById(R.id.tanpuraInfo)).setText(getResources().getQuantityString(R.plurals.style_count, drone.getSwaraNames().length, drone.getSwaraNames().length));
        ((TextView) findViewById(R.id.swarMandalInfo)).setText(getResources().getQuantityString(R.plurals.raag_count, raags.size(), raags.size()));
        // The tuning notice is visible only when the stored A4 value equals 432. The same value is
        // passed to start.
        int a4 = AppPrefs.getA4Tuning(context);
        findViewById(R.id.tuningNoticeText).setVisibility(a4 == 432 ? View.VISIBLE : View.GONE);
        // The engine receives every model and this activity as its listener. Its later callbacks,
        // such as onInstrumentLoaded, onReady, onLoadFailed and onError, drive the rest of the
        // setup.
        audioEngine = new RhythmPlayer(context, taal, drone, raag, tabla, tanpura, sam, swarMandal, manjeera, this);
        audioEngine.start(a4, AppPrefs.getAudioBufferBT(context), AppPrefs.getAudioBufferNonBT(context));
    }

    /**
     * The switches only save the master-play flags. They neither start nor stop anything;
     * getActiveInstruments reads the flags on the next press of the main play button.
     */
    private void setupToggleSwitches() {
        SwitchMaterial tablaSwitch = findViewById(R.id.tablaInstrumentSwitch);
        SwitchMaterial tanpuraSwitch = findViewById(R.id.tanpuraInstrumentSwitch);
        SwitchMaterial swarMandalSwitch = findViewById(R.id.swarMandalInstrumentSwitch);
        SwitchMaterial manjeeraSwitch = findViewById(R.id.manjeeraInstrumentSwitch);

        tablaSwitch.setChecked(settings.isTablaMasterPlay());
        tanpuraSwitch.setChecked(settings.isTanpuraMasterPlay());
        swarMandalSwitch.setChecked(settings.isSwarMandalMasterPlay());
        manjeeraSwitch.setChecked(settings.isManjeeraMasterPlay());

        tablaSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setTablaMasterPlay(isChecked));
        tanpuraSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->  settings.setTanpuraMasterPlay(isChecked));
        swarMandalSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->  settings.setSwarMandalMasterPlay(isChecked));
        manjeeraSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->  settings.setManjeeraMasterPlay(isChecked));
    }

    /**
     * Only a RESULT_OK result with data is used. A missing extra reads as -1, and each apply
     * method below skips a -1, so the editor can return only the values that changed.
     */
    private void handleInstrumentResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) return;
        Intent data = result.getData();
        if (data == null) return;

        int instrument = data.getIntExtra("instrument", -1);
        if (instrument == 0) {
            applyTablaSettings(
                    data.getIntExtra("tablaBayanScale", -1),
                    data.getIntExtra("tablaSamInstrument", -1),
                    data.getIntExtra("tablaSamVolume", -1));
        } else if (instrument == 1) {
            // The four string volumes come under the keys tanpuraStringVolume1 to
            // tanpuraStringVolume4. Array slot i holds string i + 1.
            int[] stringVolumes = new int[4];
            for (int i = 0; i < stringVolumes.length; i++) {
                stringVolumes[i] = data.getIntExtra("tanpuraStringVolume" + (i + 1), -1);
            }
            applyTanpuraSettings(data.getIntExtra("tanpuraPattern", -1), stringVolumes);
        } else if (instrument == 3) {
            // A null raag, for example when the extra is missing, is ignored by applyRaag.
            Raag updated = data.getParcelableExtra("raag");
            applyRaagFromResult(updated);
        }
    }
    /**
     * Both flags are read from the settings screen's result. When the A4 reference changes, every
     * pitched instrument is retuned at the stored scale so the new reference takes effect.
     */
    private void handleSettingsResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK)
            return;

        Intent data = result.getData();
        if (data == null)
            return;

        if (data.getBooleanExtra("bufferSizeChanged", false)) {
            if (audioEngine != null)
                audioEngine.setBufferSize(AppPrefs.getAudioBufferBT(context), AppPrefs.getAudioBufferNonBT(context));
        }

        if (data.getBooleanExtra("a4TuningChanged", false)) {
            if (audioEngine != null) {
                audioEngine.setReferencePitch(AppPrefs.getA4Tuning(context));
                applyTuningForScale(settings.getScalePosition());
            }
        }
    }

    /**
     * Always returns a new Raag and never the list entry, so raags keeps the unedited versions
     * that the swar editor compares against. A null from settings means nothing was saved. For
     * example, a saved aroha with no saved avaroha gives the saved aroha together with the
     * original avaroha.
     */
    private Raag applySavedRaagOverrides(Raag raag) {
        String savedAroha = settings.getRaagAroha(raag.getName());
        if (savedAroha == null)
            savedAroha = raag.getAroha();
        String savedAvaroha = settings.getRaagAvaroha(raag.getName());
        if (savedAvaroha == null)
            savedAvaroha = raag.getAvaroha();
        Raag saved = new Raag(raag.getName(), savedAroha, savedAvaroha);
        // It plays in the stored direction, which the direction picker shows.
        saved.setSelectedNotesType(settings.getSwarMandalTypeIndex());
        return saved;
    }

    /**
     * Called on back press, so playback stops before the screen closes.
     */
    private void exitActivity() {
        stopPlaybackIfRunning();
        finish();
    }

    /**
     * Each pitched id gets the new scale with its own stored cents. The bayan keeps its stored
     * scale position and shares only the tabla's cents. The manjeera (id 4) is not retuned here.
     */
    private void applyTuningForScale(int scaleIndex) {
        audioEngine.setInstrumentValues(scaleIndex, settings.getTablaPitchShiftCents(), 0);
        audioEngine.setBayanPitch(settings.getTablaBayanScalePosition(), settings.getTablaPitchShiftCents());
        audioEngine.setInstrumentValues(scaleIndex, settings.getTablaPitchShiftCents(), 2);
        audioEngine.setInstrumentValues(scaleIndex, settings.getTanpuraPitchShiftCents(), 1);
        audioEngine.setInstrumentValues(scaleIndex, settings.getSwarMandalPitchShiftCents(), 3);
    }

    /**
     * Reads the asset manjeera.json as a JSON array and has Gson turn each element into a
     * ManjeeraVariation. If the asset is not a valid JSON array, the JSONException is printed and
     * no variations are added.
     */
    private void loadManjeeraVariations() {
        AssetFileHelper assetHelper = new AssetFileHelper(context);
        try {
            JSONArray array = new JSONArray(assetHelper.readAsset("manjeera.json"));
            Gson gson = new GsonBuilder().serializeNulls().create();
            for (int i = 0; i < array.length(); i++) {
                // A variation fits only when its matra count divides the taal's matra count. For
                // example, a 16-matra taal accepts 4- and 8-matra patterns but rejects a 6-matra
                // one, since 16 % 6 is 4.
                ManjeeraVariation variation = gson.fromJson(array.optJSONObject(i).toString(), new TypeToken<ManjeeraVariation>() {}.getType());
                // Only patterns whose length divides the taal's matra count fit this taal
                if (taal.getMatra() % variation.getMatra() == 0) manjeera.addVariation(variation);
            }
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * -1 means the editor returned no sam instrument, so the engine keeps its current one.
     */
    private void applyTablaSamInstrument(int samInstrument) {
        if (samInstrument != -1) audioEngine.setSamInstrument(samInstrument);
    }

    /**
     * The sam volume goes to instrument id 2. -1 means no change.
     */
    private void applyTablaSamVolume(int samVolume) {
        if (samVolume != -1) audioEngine.setVolume(samVolume, 2);
    }

    /**
     * Sets the starting icons: wrench icons on the settings buttons, the bell that matches the
     * stored sam flag, and play icons that refreshControls replaces once playback state is known.
     */
    private void updateIcons() {
        ((MaterialButton) findViewById(R.id.samSettingsButton)).setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_wrench).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        ((MaterialButton) findViewById(R.id.samButton)).setIcon(new IconicsDrawable(context).icon(settings.isSamEnabled() ? FontAwesome.Icon.faw_bell1 : FontAwesome.Icon.faw_bell_slash1).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        ((MaterialButton) findViewById(R.id.tablaPlayButton)).setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_play).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        ((MaterialButton) findViewById(R.id.manjeeraPlayButton)).setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_play).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        ((MaterialButton) findViewById(R.id.tanpuraSettingsButton)).setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_wrench).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        ((MaterialButton) findViewById(R.id.tanpuraPlayButton)).setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_play).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        ((MaterialButton) findViewById(R.id.swarMandalOptionsButton)).setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_wrench).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        ((MaterialButton) findViewById(R.id.swarMandalSettingsButton)).setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_wrench).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
        ((MaterialButton) findViewById(R.id.swarMandalPlayButton)).setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_play).color(Color.WHITE).sizeRes(R.dimen.button_icon_size));
    }

    /**
     * Called from onReady. It sends the current variation, drone, sam instrument, raag and
     * manjeera to the engine again, so the engine has them once it is ready. setRaag(getRaag())
     * re-applies the engine's own raag.
     */
    private void applyEngineState() {
        audioEngine.setVariation(getVariationIndex());
        audioEngine.setDrone(drone);
        audioEngine.setSamInstrument(settings.getSamInstrument());
        audioEngine.setRaag(audioEngine.getRaag());
        audioEngine.setManjeera(manjeera);
        setupToggleSwitches();
    }

    /**
     * The beat delay applies only when audio goes through Bluetooth and the delay preference is
     * on. The delay label follows the same rule, and its millisecond text is updated either way.
     */
    private void updateDelayDisplay(boolean bluetoothAudio) {
        if (bluetoothAudio) {
            beatDisplay.setDelayEnabled(AppPrefs.isBluetoothBeatDelay(context));
        } else {
            beatDisplay.setDelayEnabled(false);
        }

        delayText.setVisibility(AppPrefs.isBluetoothBeatDelay(context) && bluetoothAudio ? View.VISIBLE : View.GONE);
        delayText.setText(AppPrefs.getBluetoothBeatDelayMs(context) + "ms Delay");
    }


    /**
     * Both answers close this screen. Yes opens the settings screen first, and No simply finishes.
     */
    private void showMissingFilesDialog() {
        new MaterialDialog.Builder(this)
                .content(
                        "Some files are missing. Please goto the settings page and tap on Rebuild Sound Files. Would you like to goto the Settings page?")
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent i = new Intent(context, SettingsActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                })
                .backgroundColor(ContextCompat.getColor(context, R.color.dialog_background))
                .show();
    }

    /**
     * Called only when the main button stops playback.
     */
    private void showAd() {
        AdBannerManager ad = AdBannerManager.getInstance();
        ad.showInterstitial(this);
    }

    /**
     * The engine is asked to stop only when something is playing.
     */
    private void stopPlaybackIfRunning() {
        if (audioEngine.isAnyInstrumentPlaying()) {
            audioEngine.stopAll();
        }
    }

    /**
     * Besides applying the raag, this saves the edited aroha and avaroha under the raag's name,
     * which applySavedRaagOverrides reads later, and resets the stored direction to 0.
     */
    private void applyRaag(Raag selected) {
        if (selected == null)
            return;
        // After a raag is edited, it plays, shows and stores its first direction, "Aroha".
        selected.setSelectedNotesType(0);
        audioEngine.setRaag(selected);
        arohaPicker.applySelection(0, false);
        settings.setSwarMandalTypeIndex(0);
        settings.setRaagAroha(selected.getName(), selected.getAroha());
        settings.setRaagAvaroha(selected.getName(), selected.getAvaroha());
    }

    private void applyRaagFromResult(Raag selected) {
        applyRaag(selected);
    }

    /**
     * -1 means the editor returned no bayan scale. Otherwise the scale index picks the note name
     * that is logged.
     */
    private void applyTablaBayan(int scale) {
        if (scale != -1) {
            audioEngine.setBayanPitch(scale, settings.getTablaPitchShiftCents());
            logEvent("tabla-bayan-selected", audioEngine.getNoteNames()[scale]);
        }
    }

    private void applyTablaSettings(int scale, int samInstrument, int samVolume) {
        applyTablaBayan(scale);
        applyTablaSamInstrument(samInstrument);
        applyTablaSamVolume(samVolume);
    }

    /**
     * -1 means no new style. Otherwise the pattern index is set on the drone, the drone is sent
     * again, and the index picks the style name that is logged.
     */
    private void applyTanpuraStyle(int pattern) {
        if (pattern != -1) {
            drone.setSelectedPattern(pattern);
            audioEngine.setDrone(drone);
            logEvent("tanpura-style-selected", drone.getTalaNames()[pattern]);
        }
    }

    private void applyTanpuraSettings(int pattern, int[] stringVolumes) {
        applyTanpuraStyle(pattern);
        applyTanpuraStringVolumes(stringVolumes);
    }

    /**
     * The drone is sent to the engine only when at least one string changed. For example, [-1, 70,
     * -1, -1] sets the accent of string 2 to 0.7 and leaves the others as they are.
     */
    private void applyTanpuraStringVolumes(int[] stringVolumes) {
        boolean changed = false;
        for (int i = 0; i < stringVolumes.length; i++) {
            if (stringVolumes[i] != -1) {
                drone.setAccent(i + 1, stringVolumes[i] * 0.01);
                changed = true;
            }
        }
        if (changed) {
            audioEngine.setDrone(drone);
        }
    }
    
    /**
     * Each step the engine reports is passed straight to the beat display.
     */
    @Override
    public void onStepChanged(int step) {
        beatDisplay.setStep(step);
    }

    /**
     * Only the tabla (id 0) starts the stopwatch. Any instrument start refreshes the play buttons.
     */
    @Override
    public void onInstrumentStarted(int id) {
        if(id == 0)   stopwatch.start();
        refreshControls();
    }


    @Override
    public void onFocusChanged(int focusChange) {

    }


    /**
     * Saves the engine-reported manjeera variation under this taal's name, which getManjeeraIndex
     * reads back.
     */
    @Override
    public void onManjeeraChanged(ManjeeraRhythm rhythm) {
        settings.setManjeeraVariation(taal.getName(), rhythm.getVariationIndex());
    }

    /**
     * When the tabla stops, the stopwatch is paused and then reset, so the next start counts
     * cycles from zero again.
     */
    @Override
    public void onInstrumentStopped(int id) {
        refreshControls();
        if(id == 0) stopwatch.pause();
        if(id == 0) stopwatch.reset();
    }

    /**
     * Retunes everything at the stored scale and shows the tuning notice only when the new
     * reference is 432.
     */
    @Override
    public void onReferencePitchChanged(int refPitchHz) {
        applyTuningForScale(settings.getScalePosition());
        findViewById(R.id.tuningNoticeText).setVisibility(refPitchHz == 432 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBluetoothChanged(boolean bluetooth) {
        updateDelayDisplay(bluetooth);
    }

    @Override
    protected int getLayoutId() {

        return R.layout.activity_player;
    }

    /**
     * The engine counts beats from 1 and the display counts from 0; for example, beat 1 lights
     * index 0. Beat 1 also starts a new cycle, so the stopwatch laps and the counters are
     * refreshed.
     */
    @Override
    public void onBeatChanged(int beat) {
        beatDisplay.setBeat(beat - 1);
        if(beat == 1 )
        {
            stopwatch.lap();
            refreshControls();
        }
    }

    @Override
    protected String getTitleText() {
        return "";
    }

    @Override
    public void onSelectionChanged(int instrumentId) {

    }

    /**
     * Shows the chosen variation's bol and saves its index for this taal. getVariationIndex
     * returns that saved value from then on.
     */
    @Override
    public void onVariationSelected(int index) {
        beatDisplay.setBol(taal.getVariation(index).getBol());
        settings.setTablaVariation(taal.getName(), index);
    }

    @Override
    public void onLoadFailed(int instrument) {
        showMissingFilesDialog();
    }

    /**
     * Stopping through this button also shows an interstitial ad. Starting plays only the
     * instruments whose master switches are on.
     */
    public void togglePlayback() {

        if (audioEngine.isAnyInstrumentPlaying()) {
            audioEngine.stopAll();
            showAd();
        } else {
            audioEngine.playAll(getActiveInstruments());
        }
    }
    @Override
    protected boolean isKeepScreenOnEnabled() {
        return AppPrefs.isAwakeEnabled(context);
    }


    /**
     * Opens the cents dialog for ids 0, 1 and 3. Any other id does nothing.
     */
    public void resetPitchTuner(int instrument)
    {
        if (instrument == 0) {
            tablaPitchTuner.show();
        } else if (instrument == 1) {
            tanpuraPitchTuner.show();
        } else if (instrument == 3) {
            swarMandalPitchTuner.show();
        }
    }

    /**
     * Counts are ignored unless the swar mandal is playing. The count stays visible, and once it
     * reaches the repeat interval it is hidden one second later. With an interval of 4, the
     * display shows 1, 2, 3 and 4, then clears.
     */
    @Override
    public void onRepeat(int repeatCount) {
        if(!audioEngine.isInstrumentPlaying(3) )
            return;
        countdownText.setVisibility(View.VISIBLE);
        countdownText.setText(String.valueOf(repeatCount));
        if (repeatCount >= swarMandal.getRepeatInterval()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    countdownText.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }

    /**
     * Toggles one instrument by its id, depending on whether the engine reports it as playing.
     */
    public void togglePlayInstrument(int instrument)
    { if (audioEngine.isInstrumentPlaying(instrument)) {
        audioEngine.stopInstrument(instrument);
    } else {
        audioEngine.play(instrument);
    }

    }

    /**
     * The scale position is shared and saved for any id. The cents and the button label are saved
     * only for ids 0, 1 and 3, so id 2 saves just the scale.
     */
    @Override
    public void onSettingsApplied(int scale, int pitchTuner, int instrument)
    {
        settings.setScalePosition(scale);
        if(instrument == 0) {
            settings.setTablaPitchShiftCents(pitchTuner);
            ( (MaterialButton) findViewById(R.id.resetTablaPitchBtn)).setText(getString(R.string.cent, pitchTuner));
        } else if (instrument == 1) {
            settings.setTanpuraPitchShiftCents(pitchTuner);
            ( (MaterialButton) findViewById(R.id.resetTanpuraPitchBtn)).setText(getString(R.string.cent, pitchTuner));
        } else if (instrument == 3) {
            settings.setSwarMandalPitchShiftCents(pitchTuner);
            ( (MaterialButton) findViewById(R.id.resetSwarMandalPitchBtn)).setText(getString(R.string.cent, pitchTuner));
        }

    }
    /**
     * Opens the tempo dialog for ids 0, 1 and 3. The manjeera and the sam have no tempo dialog.
     */
    public void resetTempo(int instrument)
    {
        if (instrument == 0) {
            tablaTempo.show();
        } else if (instrument == 1) {
            tanpuraTempo.show();
        } else if (instrument == 3) {
            swarMandalTempo.show();
        }
    }
    /**
     * The tabla tempo is saved under the current variation's name, the same key that initEngine
     * and the variant picker read. Each tempo button shows its new BPM.
     */
    @Override
    public void onTempoChanged(int tempo, int instrument)
    {
        if(instrument == 0) {
            settings.setTablaTempo(taal.getVariation(getVariationIndex()).getName(), tempo);
            ( (MaterialButton) findViewById(R.id.resetTablaTempoBtn)).setText(getString(R.string.bpm, tempo));
        } else if (instrument == 1) {
            settings.setTanpuraTempo(tempo);
            ( (MaterialButton) findViewById(R.id.resetTanpuraTempoBtn)).setText(getString(R.string.bpm, tempo));
        } else if (instrument == 3) {
            settings.setSwarMandalTempo(tempo);
            ( (MaterialButton) findViewById(R.id.resetSwarMandalTempoBtn)).setText(getString(R.string.bpm, tempo));
        }
        refreshControls();
    }

    /**
     * Opens the volume dialog for ids 0, 1, 3 and 4. Any other id does nothing.
     */
    public void resetVolume(int instrument)
    {
            if (instrument == 0) {
                tablaVolume.show();
            } else if (instrument == 1) {
                tanpuraVolume.show();
            } else if (instrument == 3) {
                swarMandalVolume.show();
            } else if (instrument == 4) {
                manjeeraVolume.show();
            }
    }

    /**
     * Nested busy signals share a single progress display. For example, true, true, false keeps it
     * shown at a count of 1, and the next false hides it.
     */
    @Override
    public void onBusyChanged(boolean busy) {
        if (busy) activeTaskCount++; else activeTaskCount--;
        if (activeTaskCount > 0 && !progressShown) {
            showProgress();
            progressShown = true;
        } else if (activeTaskCount <= 0) {
            hideProgress();
            progressShown = false;
        }
    }

    /**
     * The engine's message is shown with a fixed suffix. OK closes the screen.
     */
    @Override
    public void onError(String message) {
        new MaterialDialog.Builder(this)
                .content(message + " Please try again or maybe this device is not supported.")
                .positiveText(android.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) { finish(); }
                })
                .backgroundColor(ContextCompat.getColor(context, R.color.dialog_background))
                .show();
    }

    /**
     * Finds the raag by name, because the engine may report a modified copy rather than the list
     * entry. When no name matches, position 0 is stored.
     */
    @Override
    public void onRaagChanged(Raag selected) {
        int index=0;
        for (int i = 0; i< raags.size(); i++) {
            if(raags.get(i).getName().equals(selected.getName())) {
                index = i;
                break;
            }
        }
        settings.setSwarMandalRaagPosition(index);
    }
    @Override
    public void onRaagNotesChanged(Raag rag) {
    }
    /**
     * Saves the tanpura swara position that the tanpura picker and initEngine read.
     */
    @Override
    public void onTanpuraTypeChanged(int value) {
        settings.setTanpuraPosition(value);
    }

    /**
     * applyEngineState runs first. The dialogs are built before the pickers because the variant
     * picker's callback updates the tabla tempo dialog. setupScaleOptionsPicker sets
     * countdownText, and the final refresh brings the buttons up to date.
     */
    @Override
    public void onReady() {
        applyEngineState();
        logEvent("taal-selected", taal.getName());
        setupVolumeSliders();
        setupTempoSliders();
        setupPitchTuners();
        setupTaalVariantPicker();
        setupTanpuraPicker();
        setupRaagPicker();
        setupArohaPicker();
        setupScaleOptionsPicker();
        setupManjeeraPicker();
        setupScalePicker();
        refreshControls();
    }

    @Override
    public void onInstrumentLoaded(int instrument, List samples) {
        // The samples must be handed over before applySettings is called for that instrument.
        audioEngine.setEventsForInstrument(instrument, samples);
        // After the samples are in place, that instrument's stored settings are applied and the
        // controls are refreshed.
        audioEngine.applySettings(instrument);
        refreshControls();
    }

    @Override
    public void onVolumeChanged(int volume, int instrument) {
        // Each id saves its own volume and updates its button's percent label. Id 2, the sam, is
        // not saved here.
        if (instrument == 0) {
            settings.setTablaVolume(volume);
            ((MaterialButton) findViewById(R.id.resetTablaVolumeBtn)).setText(getString(R.string.percent, volume));
        } else if (instrument == 1) {
            settings.setTanpuraVolume(volume);
            ((MaterialButton) findViewById(R.id.resetTanpuraVolumeBtn)).setText(getString(R.string.percent, volume));
        } else if (instrument == 3) {
            settings.setSwarMandalVolume(volume);
            ((MaterialButton) findViewById(R.id.resetSwarMandalVolumeBtn)).setText(getString(R.string.percent, volume));
        } else if (instrument == 4) {
            settings.setManjeeraVolume(volume);
            ((MaterialButton) findViewById(R.id.resetManjeeraVolumeBtn)).setText(getString(R.string.percent, volume));
        }
    }

    /**
     * Saves the bayan scale position and shows the matching note name from the engine's list.
     */
    @Override
    public void onBayanScaleChanged(int scale) {
        settings.setTablaBayanScalePosition(scale);
        ((TextView) findViewById(R.id.bayanText)).setText("Bayan: " + audioEngine.getNoteNames()[scale]);
    }

    /**
     * A mute change only refreshes the play buttons and layouts.
     */
    @Override
    public void onMuteChanged(int instrument, boolean muted) {
        refreshControls();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved state takes priority over the intent, so a recreated screen keeps its taal.
        if (savedInstanceState != null) {
            taal = savedInstanceState.getParcelable("taal");
        } else {
            taal = getIntent().getParcelableExtra("taal");
        }

        // Without a taal the screen cannot build anything, so it opens the listing screen and
        // finishes before any view or engine setup.
        if (taal == null) {
            startActivity(new Intent(context, ListingActivity.class));
            finish();
            return;
        }

        setToolbarTitle(taal.getName() + " (" + taal.getMatra() + ")");
        wasFavorite = taal.isFav();
        // The raag list always comes from the intent, even after recreation, because it is not
        // written to the saved state.
        raags = getIntent().getParcelableArrayListExtra("raags");

        // Vibrator
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Burst controller
        beatDisplay = new BurstController(
                taal.getMatra(),
                findViewById(R.id.upperBeatIndicator),
                findViewById(R.id.lowerBeatIndicator),
                findViewById(R.id.beatProgressBar),
                vibrator,
                AppPrefs.getBluetoothBeatDelayMs(context)
        );

        // Views
        playButton = findViewById(R.id.playPauseButton);
        delayText = findViewById(R.id.delayText);

        hitCountText = findViewById(R.id.repeatCountTextView);
        cycleCountText = findViewById(R.id.cycleCountTextView);

        upperBolText = findViewById(R.id.upperBolText);
        lowerBolText = findViewById(R.id.lowerBolText);

        tablaPlayButton = findViewById(R.id.tablaPlayButton);
        tanpuraPlayButton = findViewById(R.id.tanpuraPlayButton);
        swarMandalPlayButton = findViewById(R.id.swarMandalPlayButton);
        manjeeraPlayButton = findViewById(R.id.manjeeraPlayButton);

        tablaLayout = findViewById(R.id.tablaLayout);
        manjeeraLayout = findViewById(R.id.manjeeraLayout);
        // settings has to exist before initEngine, which reads every stored value through it.
        settings = new InstrumentSettings(context, taal.getName());
        ((TextView) findViewById(R.id.lastRefPitchText)).setText(settings.getSessionName());

        // Engine + UI init
        initEngine();
        updateIcons();
        setupClickListeners();

        // On every tick, the stopwatch supplies the upper and lower bol text.
        stopwatch.setListener( new Stopwatch.TickListener() {
            @Override
            public void onTick(String upper, String lower) {
                upperBolText.setText(upper);
                lowerBolText.setText(lower);
            }
        });

        // Back goes through exitActivity, so playback stops before the screen finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitActivity();
            }
        });

        findViewById(R.id.main_pickers).setVisibility(View.VISIBLE);
        findViewById(R.id.main_pickers2).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        // The engine is released before the base class finishes tearing down.
        if (audioEngine != null) audioEngine.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 2 is the Settings item added in onPrepareOptionsMenu. Its result goes to
        // handleSettingsResult. The favourite item (id 1) uses its own action view listener
        // instead.
        if (item.getItemId() == 2) {
            if (audioEngine.isAnyInstrumentPlaying())  stopPlaybackIfRunning();
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            settingsLauncher.launch(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        AdBannerManager ad = AdBannerManager.getInstance();
        ad.pause(findViewById(R.id.adView));
        // Playback is paused along with the ad view and resumed in onResume.
        if (audioEngine != null) audioEngine.setPaused(true);
        super.onPause();
    }

    /* ---------------- MENU ---------------- */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared, and clearing it first keeps the items from
        // being added twice.
        menu.clear();

        // Favorite
        MenuItem favItem = menu.add(Menu.NONE, 1, Menu.NONE, "Favorite");
        favItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // A custom ImageView is used as the favourite action so that toggleFavorite can animate
        // it.
        final ImageView favoriteView = new ImageView(context);

        updateFavoriteIcon(favoriteView);

        favoriteView.setOnClickListener(v -> {
        toggleFavorite(favoriteView);
        });

        favItem.setActionView(favoriteView);

        // Settings
        MenuItem settings = menu.add(Menu.NONE, 2, Menu.NONE, "Settings");
        settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        settings.setIcon(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_cog)
                .color(ContextCompat.getColor(context, R.color.dark_gray))
                .actionBar());

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onResume() {
        super.onResume();

        AdBannerManager ad = AdBannerManager.getInstance();
        ad.resume(findViewById(R.id.adView));

        if (beatDisplay != null) {
            // Vibration, beat delay and sub-beat display are read again from AppPrefs, so changes
            // made on the settings screen take effect on return.
            beatDisplay.setVibrationEnabled(AppPrefs.isVibrateSettings(context));
            beatDisplay.setDelayMs(AppPrefs.getBluetoothBeatDelayMs(context));
            beatDisplay.setSubBeatsEnabled(AppPrefs.isSubBeatSettings(context));

            if (audioEngine != null) {
                updateDelayDisplay(audioEngine.isBluetoothActive());
                audioEngine.setShowSubBeatProgress(AppPrefs.isSubBeatSettings(context));
            }
        }

        if (audioEngine != null) audioEngine.setPaused(false);
    }

    /**
     * Only the taal is saved. onCreate reads it back, and everything else is rebuilt from
     * settings.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("taal", taal);
        super.onSaveInstanceState(outState);
    }

    /**
     * Saves the sam instrument that initEngine and applyEngineState read.
     */
    @Override
    public void onSamInstrumentChanged(int samInstrument) {
        settings.setSamInstrument(samInstrument);
    }
}
