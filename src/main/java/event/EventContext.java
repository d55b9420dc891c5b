package event;

/**
 * The context an event was raised in.
 */
public abstract class EventContext {
}
