package app.instrument;

import java.util.Arrays;
import java.util.List;

public class TablaInstrument extends RhythmTemplate {
    /**
     * Each code also appears in getSampleNames. hasCode tests membership here only.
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

    private int tempo;
    private int variant;

    public TablaInstrument(
            int velocityScale, int octaveShift, int durationScale, int channel, int tempo, int variant) {
        this.velocityScale = velocityScale;
        this.octaveShift = octaveShift;
        this.durationScale = durationScale;
        this.channel = channel;
        this.tempo = tempo;
        this.variant = variant;
    }

    public int getVariant() {
        return this.variant;
    }

    /**
     * Exact, case-sensitive match. null yields false because the array holds no nulls.
     */
    public boolean hasCode(String code) {
        if (Arrays.asList(this.codes).contains(code)) {
            return true;
        }
        return false;
    }

    @Override
    public List getSampleNames() {
        // Names are in alphabetical order.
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
    public int getTrackCount() {
        return 0;
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    public void setTempo(int tempo) {
        this.tempo = tempo;
    }
}
