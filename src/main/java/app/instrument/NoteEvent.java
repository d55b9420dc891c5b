/*
 * Holds one note of a parsed pattern: its name, the index of its sample, its velocity and its
 * duration, all fixed at construction.
 */
package app.instrument;

/**
 * Note event
 */
public class NoteEvent {

  /**
   * Note name
   */
  private String noteName;

  /**
   * Index of the note's sample
   */
  private int noteIndex;

  /**
   * Velocity
   */
  private int velocity;

  /**
   * Note duration
   */
  private int duration;

  /**
   * noteIndex comes from RhythmTemplate.parsePattern: a position in the audio list, -1 when the
   * name is not found, or 9999 for end of track.
   */
  public NoteEvent(String noteName, int noteIndex, int velocity, int
      duration) {
    this.noteName = noteName;
    this.noteIndex = noteIndex;
    this.velocity = velocity;
    this.duration = duration;
  }

  public int getDuration() {
    return duration;
  }

  public int getNoteIndex() {
    return noteIndex;
  }

  public int getVelocity() {
    return velocity;
  }
}
