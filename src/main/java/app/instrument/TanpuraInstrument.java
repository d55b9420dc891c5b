/*
 * Holds a tanpura track's tempo, volume, scale and pitch tuner settings and names its four
 * note-matched samples, folder and track slot 1.
 */
package app.instrument;

import java.util.Arrays;
import java.util.List;

public class TanpuraInstrument extends RhythmTemplate {
    public TanpuraInstrument(int tempo, int volume, int scale, int pitchTuner) {
        this.tempo = tempo;
        this.volume = volume;
        this.scale = scale;
        this.pitchTuner = pitchTuner;
    }

    @Override
    public List getSampleNames() {
        // Listed out of pitch order: C#4 first, then C#3, C#6 and C#7.
        return Arrays.asList(new String[] {"C#4", "C#3", "C#6", "C#7"});
    }

    @Override
    public String getNoteKey() {
        return "note_name";
    }

    @Override
    public String getSampleFolder() {
        return "samples/tanpura";
    }

    @Override
    public int getTrackIndex() {
        return 1;
    }
}
