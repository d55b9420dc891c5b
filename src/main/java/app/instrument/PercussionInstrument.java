/*
 * Holds a percussion track's settings: a sample picked by index from three fixed samples and an
 * active flag, on top of the tempo, volume, scale and pitch tuner fields it sets directly. It
 * supplies its sample folder and track slot 2 through the template overrides and round-trips
 * through a Parcel.
 */
package app.instrument;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

/**
 * Instrument with a switchable sample choice and an on/off flag. Only this class's own two fields
 * and the four inherited tempo, volume, scale and pitch tuner fields travel through a Parcel.
 */
public class PercussionInstrument extends RhythmTemplate implements Parcelable {
    /**
     * Index shared by getSampleNames and getNames; only 0 to 2 select a sample.
     */
    private int selectedIndex;
    private boolean active;

    public PercussionInstrument(
            int tempo,
            int volume,
            int scale,
            int pitchTuner,
            int selectedIndex,
            boolean active) {
        this.tempo = tempo;
        this.volume = volume;
        this.scale = scale;
        this.pitchTuner = pitchTuner;
        this.selectedIndex = selectedIndex;
        this.active = active;
    }

    // PUBLIC

    public String[] getNames() {
        // Display names in the same order as getSampleNames, so one index picks both the label and
        // the sample.
        return new String[] {"Bell", "Manjeera", "Stick"};
    }

    public boolean getActive() {
        return this.active;
    }

    public String getSelectedName() {
        // An index outside 0 to 2 makes this get throw IndexOutOfBoundsException, and
        // setSelectedIndex does no range check.
        return (String) this.getSampleNames().get(this.selectedIndex);
    }

    @Override
    public List getSampleNames() {
        return Arrays.asList(new String[] {"BELL", "MANJEERA", "STICK"});
    }

    @Override
    public String getNoteKey() {
        // Returns null where the tabla, tanpura and swarmandal classes return "alt_name" or
        // "note_name".
        return null;
    }

    @Override
    public String getSampleFolder() {
        return "samples/sam";
    }

    @Override
    public int getTrackIndex() {
        // Track slot 2; tabla, tanpura and swarmandal use 0, 1 and 3.
        return 2;
    }

    // SETTERS

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    // PARCELABLE

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor field for field; the
        // boolean travels as one byte, 1 or 0.
        dest.writeInt(this.selectedIndex);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeInt(this.tempo);
        dest.writeInt(this.volume);
        dest.writeInt(this.scale);
        dest.writeInt(this.pitchTuner);
    }

    protected PercussionInstrument(Parcel in) {
        this.selectedIndex = in.readInt();
        // Any nonzero byte reads back as active.
        this.active = in.readByte() != 0;
        this.tempo = in.readInt();
        this.volume = in.readInt();
        this.scale = in.readInt();
        this.pitchTuner = in.readInt();
    }

    public static final Parcelable.Creator<PercussionInstrument> CREATOR =
            new Parcelable.Creator<PercussionInstrument>() {
                @Override
                public PercussionInstrument createFromParcel(Parcel source) {
                    return new PercussionInstrument(source);
                }

                @Override
                public PercussionInstrument[] newArray(int size) {
                    return new PercussionInstrument[size];
                }
            };
}
