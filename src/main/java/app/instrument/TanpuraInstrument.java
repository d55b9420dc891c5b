package app.instrument;

import java.util.Arrays;
import java.util.List;

/**
 * Drone instrument with fixed samples and no selection state.
 */
public class TanpuraInstrument extends RhythmTemplate {
    public TanpuraInstrument(int velocityScale, int octaveShift, int durationScale, int channel) {
        this.velocityScale = velocityScale;
        this.octaveShift = octaveShift;
        this.durationScale = durationScale;
        this.channel = channel;
    }

    @Override
    public List getSampleNames() {
        // All four samples are C#, in octaves 4, 3, 6, 7. C#4 matches the "S" base in
        // NotationParser.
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
    public int getTrackCount() {
        return 1;
    }
}
