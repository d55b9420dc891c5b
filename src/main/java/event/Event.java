package event;

/**
 * An event value. Payload and priority are always set; code and productData may be null.
 */
public abstract class Event {

    public abstract Integer code();

    public abstract Object payload();

    public abstract Priority priority();

    public abstract ProductData productData();

    public abstract EventContext eventContext();
}
