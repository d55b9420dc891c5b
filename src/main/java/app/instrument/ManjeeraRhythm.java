/*
 * Supplies the manjeera track: three fixed sample names, a sample folder and track slot 4, plus a
 * list of variations from which the one at variationIndex provides the pattern. Callers fill the
 * list with addVariation and choose one with setVariationIndex. Each getPattern call copies that
 * variation's pattern into the inherited pattern field, so the base class's parsing and note
 * listing see the current choice.
 */
package app.instrument;

import com.evderio.rhythm.model.ManjeeraVariation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Manjeera
 */
public class ManjeeraRhythm extends RhythmTemplate {

  // Currently selected variation (index)
  private int variationIndex;

  /**
   * Raw list holding ManjeeraVariation objects; transient excludes it from Java serialization of
   * this object.
   */
  private transient List variations = new ArrayList<>();

  public ManjeeraRhythm(int tempo, int volume, int scale,
                        int pitchTuner, int variationIndex, boolean enabled) {
    this.tempo = tempo;
    this.volume = volume;
    this.scale = scale;
    this.pitchTuner = pitchTuner;
    this.variationIndex = variationIndex;
    this.enabled = enabled;
  }

  public void addVariation(ManjeeraVariation variation) {
    variations.add(variation);
  }

  public ManjeeraVariation getSelectedVariation() {
    ManjeeraVariation mv = null;
    try {
      // Any failure, including an index outside 0 to size-1, is swallowed and yields null; e.g.
      // index 3 with two variations added gives null.
      mv = (ManjeeraVariation) variations.get(getVariationIndex());
    } catch (Exception e) {
      // Index out of range, return null
    }
    return mv;
  }

  public int getVariationIndex() {
    return variationIndex;
  }

  public String[] getVariationNames() {
    ArrayList names = new ArrayList<>();
    // Names come out in the order variations were added, so position i matches variation index i.
    for (ManjeeraVariation v : (List<ManjeeraVariation>)variations) {
      names.add(v.getFormattedName());
    }
    return (String[])names.toArray(new String[0]);
  }

  public List getVariations() {
    return variations;
  }

  @Override
  public List getSampleNames() {
    return Arrays.asList(new String[] { "open", "close", "soft" });
  }

  @Override
  public String getNoteKey() {
    return "note_name";
  }

  @Override
  public JSONArray getPattern() {
    ManjeeraVariation manjeeraVariation = getSelectedVariation();
    if (manjeeraVariation != null) {
      // With no valid selection the pattern field is left as it was.
      pattern = manjeeraVariation.getPattern();
    }
    return super.getPattern();
  }

  @Override
  public String getSampleFolder() {
    return "samples/manjeera";
  }

  @Override
  public int getTrackIndex() {
    return 4;
  }

  public void setVariationIndex(int variationIndex) {
    this.variationIndex = variationIndex;
  }
}
