package app.instrument;

/**
 * One sample file of an instrument, as built by RhythmTemplate.buildSamplePaths.
 */
public class AudioEvent {

  /**
   * Track (instrument) the sample is loaded for
   */
  private int track;

  /**
   * Note name, matched by RhythmTemplate.parsePattern
   */
  private String noteName;

  /**
   * Asset path of the wav file, for example "samples/manjeera/open.wav"
   */
  private String fileName;

  public AudioEvent(int track, String noteName, String fileName) {
    this.track = track;
    this.noteName = noteName;
    this.fileName = fileName;
  }

  public int getIndex() {
    return track;
  }

  public String getNoteName() {
    return noteName;
  }

  public String getFileName() {
    return fileName;
  }
}
