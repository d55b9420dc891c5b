/*
 * Immutable Event holding a code, a payload, a priority, product data and an event context. The
 * constructor rejects a null payload or priority with a NullPointerException, while the other
 * three may be null. equals, hashCode and toString all use the same five fields.
 */
package event;

final class EventImpl extends Event {

    private final Integer code;
    private final Object payload;
    private final Priority priority;
    private final ProductData productData;
    private final EventContext eventContext;

    EventImpl(
            Integer code, Object payload, Priority priority, ProductData productData, EventContext c) {
        this.code = code;
        this.payload = checkNotNull(payload, "Null payload");
        this.priority = checkNotNull(priority, "Null priority");
        this.productData = productData;
        this.eventContext = c;
    }

    @Override
    public Integer code() {
        return code;
    }

    @Override
    public EventContext eventContext() {
        return eventContext;
    }

    @Override
    public Object payload() {
        return payload;
    }

    @Override
    public Priority priority() {
        return priority;
    }

    @Override
    public ProductData productData() {
        return productData;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Event) {
            Event that = (Event) o;
            // Matches any Event, not only EventImpl, comparing field by field through its
            // accessors. A null code, productData or eventContext equals only null.
            if ((this.code == null ? that.code() == null : this.code.equals(that.code()))
                    && this.payload.equals(that.payload())
                    && this.priority.equals(that.priority())
                    && (this.productData == null
                    ? that.productData() == null
                    : this.productData.equals(that.productData()))
                    && (this.eventContext == null
                    ? that.eventContext() == null
                    : this.eventContext.equals(that.eventContext()))) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes in each field's hash in turn by multiplying by 1000003 and XOR-ing, so the order
        // of fields matters. After the first two steps h is 1000003 ^ code.hashCode(), or 1000003
        // for a null code. The multiplication overflows int and wraps, as Java defines.
        int h = 1;
        h *= 1000003;
        h ^= (code == null) ? 0 : code.hashCode();
        h *= 1000003;
        h ^= payload.hashCode();
        h *= 1000003;
        h ^= priority.hashCode();
        h *= 1000003;
        h ^= (productData == null) ? 0 : productData.hashCode();
        h *= 1000003;
        h ^= (eventContext() == null) ? 0 : eventContext().hashCode();
        return h;
    }

    @Override
    public String toString() {
        // A null field is printed as "null".
        return "Event{"
                + "code=" + code + ", "
                + "payload=" + payload + ", "
                + "priority=" + priority + ", "
                + "productData=" + productData + ", "
                + "eventContext=" + eventContext()
                + "}";
    }

    /**
     * Returns its argument so the check can be written inline in a field assignment.
     */
    private static <T> T checkNotNull(T o, String message) {
        if (o == null) {
            throw new NullPointerException(message);
        }
        return o;
    }
}
