package event;

/**
 * How urgently an event is handled.
 */
public enum Priority {
    DEFAULT,
    HIGH
}
