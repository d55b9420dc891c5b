package app.instrument;

/**
 * All note events that share one tick, as built by RhythmTemplate.parsePattern.
 */
public class TickEvent {

  /**
   * Tick at which the events occur
   */
  private int tick;

  /**
   * List of note events occurring at this tick
   */
  private java.util.ArrayList events;

  public TickEvent(int tick, java.util.ArrayList events) {
    this.tick = tick;
    this.events = events;
  }

  public int getTick() {
    return tick;
  }

  public java.util.ArrayList getEvents() {
    return events;
  }
}
