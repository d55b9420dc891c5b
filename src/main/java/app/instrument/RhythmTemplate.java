/*
 * Base for instrument tracks. Subclasses name their samples, folder, track slot and the JSON key
 * that holds note names, and this class turns a JSON pattern into sample paths and timed note
 * events. Data flows from getNoteNames, which lists the notes used, to buildSamplePaths, which
 * maps them to AudioEvents. parsePattern then resolves each note against that list, and
 * getTickTimes and buildNoteStrings flatten the result into parallel arrays. Every pattern read
 * goes through getPattern, so subclass overrides apply.
 */
package app.instrument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RhythmTemplate {

  protected JSONArray pattern;

  protected int tempo;

  protected int volume;

  protected int scale;

  protected int pitchTuner;

  protected boolean enabled = true;

  public abstract int getTrackIndex();

  public abstract List getSampleNames();

  public abstract String getNoteKey();

  public abstract String getSampleFolder();

  /**
   * Linear search by note name; returns -1 when absent, and parsePattern stores that value as the
   * note index.
   */
  private int indexOfName(List<AudioEvent> audioInfo, String noteName) {
    for (int i = 0; i < audioInfo.size(); i++) {
      if (audioInfo.get(i).getNoteName().equals(noteName)) return i;
    }
    return -1;
  }

  /**
   * Keeps a's order and duplicates and drops names not found in b; elements of a are cast to
   * String.
   */
  private List intersect(List a, List b) {
    List c = new ArrayList<>();

    Iterator ai = a.iterator();
    while (ai.hasNext()) {
      String name = (String) ai.next();
      if (b.contains(name)) c.add(name);
    }

    return c;
  }

  public int getPitchTuner() {
    return pitchTuner;
  }

  /**
   * Index i of the result lines up with index i of buildNoteStrings for the same list.
   */
  public float[] getTickTimes(List<TickEvent> patternEvents) {
    float[] tickTimes = new float[patternEvents.size()];

    for (int i = 0; i < tickTimes.length; i++) {
      tickTimes[i] = patternEvents.get(i).getTick();
    }

    return tickTimes;
  }

  /**
   * Each tick becomes entries of the form index-velocity-duration joined by commas; e.g. notes
   * (2,80,0) and end of track (9999,0,0) give "2-80-0,9999-0-0".
   */
  public String[] buildNoteStrings(List<TickEvent> patternEvents) {
    String[] noteStrings = new String[patternEvents.size()];

    for (int i = 0; i < noteStrings.length; i++) {
      TickEvent te = patternEvents.get(i);
      StringBuilder noteString = new StringBuilder();

      for (NoteEvent ne : (java.util.ArrayList<NoteEvent>)te.getEvents()) {
        noteString.append(ne.getNoteIndex())
                .append("-")
                .append(ne.getVelocity())
                .append("-")
                .append(ne.getDuration())
                .append(",");
      }

      String noteName = noteString.toString();
      // Drops the trailing comma; a tick with no notes stays an empty string.
      if (te.getEvents().size() > 0) {
        noteString = new StringBuilder(noteName.substring(0,
                noteName.length() - 1));
      }

      noteStrings[i] = noteString.toString();
    }

    return noteStrings;
  }

  /**
   * NoteOnEvent and NoteOffEvent become notes, and EndOfTrackEvent becomes a marker with index
   * 9999. Other event types are skipped, but their tick is still added with the notes collected.
   */
  public List parsePattern(List<AudioEvent> audioInfo) {

    JSONArray pattern = getPattern();
    List<TickEvent> patternEvents = new ArrayList<>();

    for (int j = 0; j < pattern.length(); j++) {
      JSONObject tick = pattern.optJSONObject(j);
      int time = tick.optInt("tick");
      java.util.ArrayList<NoteEvent> notes = new java.util.ArrayList<>();
      JSONArray patternNotes = tick.optJSONArray("notes");

      for (int k = 0; k < patternNotes.length(); k++) {
        JSONObject note = patternNotes.optJSONObject(k);

        String eventType = note.optString("event");
        if (eventType.equals("NoteOnEvent") || eventType.equals("NoteOffEvent")) {
          String noteName = note.optString(getNoteKey());
          int noteIndex = indexOfName(audioInfo, noteName);
          // A missing velocity or duration defaults to 0.
          int velocity = note.optInt("velocity", 0);
          int duration = note.optInt("duration", 0);
          notes.add(new NoteEvent(noteName, noteIndex, velocity, duration));
        } else if (eventType.equals("EndOfTrackEvent")) {
          notes.add(new NoteEvent("EndOfTrack", 9999, 0, 0));
        }
      }

      patternEvents.add(new TickEvent(time, notes));
    }

    return patternEvents;
  }

  /**
   * Null means no filter and returns every sample name; otherwise only names present in both lists
   * are kept, in sample order.
   */
  public List getFilteredNotes(List noteNames) {
    if (noteNames == null) return getSampleNames();
    return intersect(getSampleNames(), noteNames);
  }

  public JSONArray getPattern() {
    return pattern;
  }

  public int getScale() {
    return scale;
  }

  /**
   * Collects names from NoteOnEvent entries only, each once, in first-seen order.
   */
  public List getNoteNames() {
    JSONArray pattern = getPattern();
    List instrNotes = new ArrayList<>();

    for (int i = 0; i < pattern.length(); i++) {
      JSONObject tick = pattern.optJSONObject(i);
      JSONArray notes = tick.optJSONArray("notes");
      for (int j = 0; j < notes.length(); j++) {
        JSONObject note = notes.optJSONObject(j);
        if (note.optString("event").equals("NoteOnEvent")) {
          String noteName = note.optString(getNoteKey());
          if (!instrNotes.contains(noteName)) {
            instrNotes.add(noteName);
          }
        }
      }
    }

    return instrNotes;
  }

  /**
   * Paths take the form folder/lowercased-name.wav, e.g. "open" with folder samples/manjeera gives
   * samples/manjeera/open.wav; each AudioEvent also carries getTrackIndex.
   */
  public List buildSamplePaths(List instrNotes) {
    List instrNoteNames = getFilteredNotes(instrNotes);
    List<AudioEvent> instrNoteFiles = new ArrayList<>();

    for (int i = 0; i < instrNoteNames.size(); i++) {
      String noteFileName = getSampleFolder() + "/" +
              ((String) instrNoteNames.get(i)).toLowerCase() + ".wav";

      instrNoteFiles.add(new AudioEvent(getTrackIndex(),
              (String) instrNoteNames.get(i), noteFileName));
    }

    return instrNoteFiles;
  }

  public int getTempo() {
    return tempo;
  }

  public int getVolume() {
    return volume;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setPitchTuner(int pitchTuner) {
    this.pitchTuner = pitchTuner;
  }

  public void setPattern(JSONArray pattern) {
    this.pattern = pattern;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public void setTempo(int tempo) {
    this.tempo = tempo;
  }

  public void setVolume(int volume) {
    this.volume = volume;
  }
}
