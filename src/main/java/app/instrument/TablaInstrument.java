/*
 * Holds a tabla track's settings: the tempo, volume, scale and pitch tuner fields plus a variation
 * index and a separate bayan scale. It lists 37 samples matched by alt_name in the tabla folder on
 * track slot 0, and hasCode tests membership in the smaller codes set.
 */
package app.instrument;

import java.util.Arrays;
import java.util.List;

public class TablaInstrument extends RhythmTemplate {
    /**
     * Fifteen codes, each also present in getSampleNames.
     */
    public final String[] codes = {
        "CLSGE",
        "CO2GE",
        "CTOGE",
        "FNGKE",
        "KE",
        "KRE",
        "LDGE",
        "LDRKE",
        "OPNGE",
        "OPNKE",
        "OTCGE",
        "PRSGE",
        "SFSLG",
        "SLDG2",
        "SLDGE"
    };

    private int variationIndex;
    /**
     * Kept apart from the shared scale field; only the constructor and setBayanScale set it.
     */
    private int bayanScale;

    public TablaInstrument(
            int tempo, int volume, int scale, int pitchTuner, int variationIndex, int bayanScale) {
        this.tempo = tempo;
        this.volume = volume;
        this.scale = scale;
        this.pitchTuner = pitchTuner;
        this.variationIndex = variationIndex;
        this.bayanScale = bayanScale;
    }

    public int getBayanScale() {
        return this.bayanScale;
    }

    public boolean hasCode(String code) {
        // Exact, case-sensitive match by equals over a list view of codes; null or unknown codes
        // give false.
        if (Arrays.asList(this.codes).contains(code)) {
            return true;
        }
        return false;
    }

    @Override
    public List getSampleNames() {
        return Arrays.asList(
                new String[] {
                    "BCKTU", "CLSGE", "CO2GE", "CTOGE", "DE", "DIN", "FNGKE", "KE", "KRE",
                    "LDGE", "LDNA", "LDRKE", "NA", "NE", "OCTU", "OPNGE", "OPNKE", "OPNNA",
                    "OTCGE", "PRSGE", "RA", "RE", "SFSLG", "SFSUR", "SHPNA", "SHTIN", "SLDG2",
                    "SLDGE", "STGTE", "SUR", "TAK", "TE", "THAP", "TI", "TIN", "TRAN", "TU"
                });
    }

    @Override
    public String getNoteKey() {
        return "alt_name";
    }

    @Override
    public String getSampleFolder() {
        return "samples/tabla";
    }

    @Override
    public int getTrackIndex() {
        return 0;
    }

    public void setBayanScale(int bayanScale) {
        this.bayanScale = bayanScale;
    }

    public void setVariationIndex(int variationIndex) {
        this.variationIndex = variationIndex;
    }
}
