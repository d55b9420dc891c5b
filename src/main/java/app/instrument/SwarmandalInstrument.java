/*
 * Holds a swarmandal track's settings: the tempo, volume, scale and pitch tuner fields plus a
 * repeat interval in seconds chosen from a fixed menu. labels and intervals are parallel arrays,
 * so one index gives a menu label and its seconds, and indexOfInterval maps a stored interval back
 * to that index. It names 37 chromatic note samples and track slot 3, and round-trips every field,
 * both arrays included, through a Parcel.
 */
package app.instrument;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public class SwarmandalInstrument extends RhythmTemplate implements Parcelable {
    private String[] labels = {
        "Every 5 seconds",
        "Every 10 seconds",
        "Every 15 seconds",
        "Every 30 seconds",
        "Every 60 seconds",
        "Every 120 seconds",
        "Every 240 seconds",
        "Manual"
    };
    /**
     * Seconds for the label at the same index; -1 pairs with "Manual".
     */
    private int[] intervals = {5, 10, 15, 30, 60, 120, 240, -1};

    /**
     * Holds a value from intervals, not an index into it; setRepeatInterval accepts any int.
     */
    private int repeatInterval;

    public SwarmandalInstrument(
            int tempo, int volume, int scale, int pitchTuner, int repeatInterval) {
        this.tempo = tempo;
        this.volume = volume;
        this.scale = scale;
        this.pitchTuner = pitchTuner;
        this.repeatInterval = repeatInterval;
    }

    // PUBLIC

    @Override
    public List getSampleNames() {
        // Chromatic run of 37 note names from C#4 to C#7, matched by note name.
        return Arrays.asList(
                new String[] {
                    "C#4", "D4", "D#4", "E4", "F4", "F#4", "G4", "G#4",
                    "A4", "A#4", "B4", "C5", "C#5", "D5", "D#5", "E5",
                    "F5", "F#5", "G5", "G#5", "A5", "A#5", "B5", "C6",
                    "C#6", "D6", "D#6", "E6", "F6", "F#6", "G6", "G#6",
                    "A6", "A#6", "B6", "C7", "C#7"
                });
    }

    @Override
    public String getNoteKey() {
        return "note_name";
    }

    @Override
    public String getSampleFolder() {
        return "samples/swarmandal";
    }

    @Override
    public int getTrackIndex() {
        return 3;
    }

    // GETTERS

    public String[] getLabels() {
        return this.labels;
    }

    public int[] getIntervals() {
        return this.intervals;
    }

    public int getRepeatInterval() {
        return this.repeatInterval;
    }

    // SETTERS

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    // UTILITY

    public int indexOfInterval(int interval) {
        // Returns the first matching position, or 0, the "Every 5 seconds" slot, when the value is
        // absent: 30 gives 3 and -1 gives 7.
        int res = 0;
        for (int i = 0; i < this.intervals.length; i++) {
            if (this.intervals[i] == interval) {
                res = i;
                break;
            }
        }
        return res;
    }

    // PARCELABLE

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both arrays are written too, so the reading constructor takes them from the parcel
        // instead of the field defaults; this order must match its reads.
        dest.writeInt(this.repeatInterval);
        dest.writeStringArray(this.labels);
        dest.writeIntArray(this.intervals);
        dest.writeInt(this.tempo);
        dest.writeInt(this.volume);
        dest.writeInt(this.scale);
        dest.writeInt(this.pitchTuner);
    }

    protected SwarmandalInstrument(Parcel in) {
        this.repeatInterval = in.readInt();
        this.labels = in.createStringArray();
        this.intervals = in.createIntArray();
        this.tempo = in.readInt();
        this.volume = in.readInt();
        this.scale = in.readInt();
        this.pitchTuner = in.readInt();
    }

    public static final Parcelable.Creator<SwarmandalInstrument> CREATOR =
            new Parcelable.Creator<SwarmandalInstrument>() {
                @Override
                public SwarmandalInstrument createFromParcel(Parcel source) {
                    return new SwarmandalInstrument(source);
                }

                @Override
                public SwarmandalInstrument[] newArray(int size) {
                    return new SwarmandalInstrument[size];
                }
            };
}
