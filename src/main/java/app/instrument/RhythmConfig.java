/*
 * Holds a tala selection and builds a one-track event list from it as JSON. selectedPattern picks
 * a row of tickOffsets, selectedIndex picks both the first note from baseNotes and the swara name,
 * and four accent factors scale velocities. The object is Parcelable: the parcel constructor reads
 * fields in exactly the order writeToParcel writes them, flattening and then reshaping the 2x5
 * tick table.
 */
package app.instrument;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RhythmConfig implements Parcelable {

    private int selectedIndex;

    private int selectedPattern;

    /**
     * Ticks per beat; each offset in tickOffsets is multiplied by it, so offset 5 becomes tick
     * 2400.
     */
    private int resolution = 480;

    /**
     * accent1 scales the first note's velocity and accent2 to accent4 scale the second to fourth;
     * getAccent and setAccent address them as positions 1 to 4.
     */
    private double accent1 = .8;

    private double accent2 = .6;

    private double accent3 = .6;

    private double accent4 = .7;

    /**
     * One row per tala, with offsets in beats; the last entry of a row becomes the end-of-track
     * event rather than a note. Rows must hold 5 values to match the fixed 2x5 reshape in the
     * parcel constructor.
     */
    private float[][] tickOffsets = {
        { 0f, 1f, 2f, 3f, 5f },
        { 0f, 2f, 3f, 4f, 6f }
    };

    private String[] talaNames = {
        "5 beat (North Indian)",
        "6 beat (Carnatic)"
    };

    /**
     * Indexed by event position in buildEvents, so entries 1 to 3 name the second to fourth notes.
     */
    private String[] noteNames = { "G#4", "C#6", "C#7", "C#3" };

    private String[] swaraNames = {"Kharaj", "Komal Re", "Re", "Komal Ga", "Ga",
            "Ma", "Teevra Ma", "Pa", "Komal Dha", "Dha", "Komal Ni", "Ni",
            "Sa High", "Komal Re High", "Re High", "Komal Ga High", "Ga High",
            "Ma High"};

    /**
     * Parallel to swaraNames: the same selectedIndex picks the displayed swara and the first
     * beat's note name.
     */
    private String[] baseNotes = {
        "C#4", "D4", "D#4", "E4", "F4", "F#4", "G4", "G#4", "A4", "A#4", "B4",
        "C5", "C#5", "D5", "D#5", "E5", "F5", "F#5"
    };

    /**
     * Sizes the result as the row count times the last row's length, so every row must have that
     * length; the 2x5 table gives 10 values in row order.
     */
    private float[] flatten(float[][] twoDimensionalFloatArray) {
        float[] flatFloatArray = new float[(twoDimensionalFloatArray.length *
                twoDimensionalFloatArray[twoDimensionalFloatArray.length -
                        1].length)];
        int flatIdx = 0;

        for (float[] floatRow : twoDimensionalFloatArray) {
            for (float f : floatRow) flatFloatArray[flatIdx++] = f;
        }

        return flatFloatArray;
    }

    /**
     * Fills rows in order from arr, taking the column count from the last row; arr needs at least
     * rowCount*columnCount values.
     */
    private float[][] reshape(float[] arr, int rowCount, int columnCount) {

        float[][] twoDimensionalFloatArray = new float[rowCount][columnCount];

        int i = 0;
        for (int t = 0; t < twoDimensionalFloatArray.length; t++) {
            for (int d = 0; d < twoDimensionalFloatArray[
                    twoDimensionalFloatArray.length - 1].length; d++) {
                twoDimensionalFloatArray[t][d] = arr[i++];
            }
        }

        return twoDimensionalFloatArray;
    }

    /**
     * Field order here must match writeToParcel exactly, or values land in the wrong fields.
     */
    protected RhythmConfig(Parcel in) {
        resolution = in.readInt();
        accent1 = in.readDouble();
        accent2 = in.readDouble();
        accent3 = in.readDouble();
        accent4 = in.readDouble();
        tickOffsets = reshape(in.createFloatArray(), 2, 5);
        talaNames = in.createStringArray();
        noteNames = in.createStringArray();
        swaraNames = in.createStringArray();
        baseNotes = in.createStringArray();
        selectedIndex = in.readInt();
        selectedPattern = in.readInt();
    }

    /**
     * All other fields keep their declared defaults.
     */
    public RhythmConfig(int selectedIndex, int selectedPattern) {
        this.selectedIndex = selectedIndex;
        this.selectedPattern = selectedPattern;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String[] getSwaraNames() {
        return swaraNames;
    }

    /**
     * Builds one JSON object per offset of the selected row, shaped as {tick, notes:[note]}. For
     * pattern 0 at resolution 480, ticks 0, 480, 960 and 1440 carry notes and tick 2400 carries
     * the end-of-track event.
     */
    public JSONArray buildEvents() {
        JSONArray events = new JSONArray();

        // selectedPattern must be 0 or 1, or this array access throws.
        float[] track = tickOffsets[selectedPattern];

        for (int i = 0; i < track.length; i++) {
            // The cast truncates toward zero; e.g. an offset of 0.5f at resolution 480 gives tick
            // 240.
            int tick = (int)(track[i] * resolution);
            JSONArray notes = new JSONArray();
            JSONObject note = new JSONObject();
            try {
                if (i == track.length - 1) {
                    // The last offset becomes an end-of-track event with no note name or velocity.
                    note.put("note_name", null);
                    note.put("velocity", null);
                    note.put("event", "EndOfTrackEvent");
                } else {
                    int vel = 100;
                    if (i == 0) {
                        // The first beat takes accent1 and the selected base note; the later beats
                        // start from 100 and are scaled by the accent for their position.
                        vel = (int) (100 * accent1);
                        note.put("note_name", baseNotes[selectedIndex]);
                    } else {
                        note.put("note_name", noteNames[i]);
                        // The compound assignment multiplies as double and truncates the result
                        // back to int.
                        if (i == 1) vel *= accent2;
                        else if (i == 2) vel *= accent3;
                        else if (i == 3) vel *= accent4;
                    }
                    note.put("velocity", vel);
                    note.put("event", "NoteOnEvent");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            notes.put(note);

            JSONObject json = new JSONObject();
            try {
                json.put("tick", tick);
                json.put("notes", notes);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            events.put(json);
        }

        return events;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String[] getTalaNames() {
        return talaNames;
    }

    public String getSelectedSwara() {
        return swaraNames[selectedIndex];
    }

    /**
     * Returns the accent as a whole percentage, truncated; any position other than 1 to 4 gives
     * 100.
     */
    public int getAccent(int pos) {

        double accent;
        if  (pos == 1) accent = accent1;
        else if (pos == 2) accent = accent2;
        else if (pos == 3) accent = accent3;
        else if (pos == 4) accent = accent4;
        else return 100;

        return (int)(accent*100);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setSelectedPattern(int selectedPattern) {
        this.selectedPattern = selectedPattern;
    }

    /**
     * Positions outside 1 to 4 are ignored.
     */
    public void setAccent(int pos, double accent) {
        if (pos == 1) accent1 = accent;
        else if (pos == 2) accent2 = accent;
        else if (pos == 3) accent3 = accent;
        else if (pos == 4) accent4 = accent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resolution);
        dest.writeDouble(accent1);
        dest.writeDouble(accent2);
        dest.writeDouble(accent3);
        dest.writeDouble(accent4);
        // The 2-D table is flattened because the Parcel stores a one-dimensional float array.
        dest.writeFloatArray(flatten(tickOffsets));
        dest.writeStringArray(talaNames);
        dest.writeStringArray(noteNames);
        dest.writeStringArray(swaraNames);
        dest.writeStringArray(baseNotes);
        dest.writeInt(selectedIndex);
        dest.writeInt(selectedPattern);
    }

    /**
     * Parcelable requires this; it rebuilds instances through the parcel constructor.
     */
    public static final Parcelable.Creator<RhythmConfig> CREATOR =
      new Parcelable.Creator<RhythmConfig>() {
        @Override public RhythmConfig createFromParcel(Parcel source) {
            return new RhythmConfig(source);
        }

        @Override public RhythmConfig[] newArray(int size) {
            return new RhythmConfig[size];
        }
    };
}
