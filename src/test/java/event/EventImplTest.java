/*
 * Checks that EventImpl equality and hashCode follow the constructor arguments, and that a null
 * second argument or a null priority throws NullPointerException.
 */
package event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EventImplTest {

    @Test
    public void comparesAndHashesByValue() {
        Event a = new EventImpl(null, "p", Priority.DEFAULT, null, null);
        Event b = new EventImpl(null, "p", Priority.DEFAULT, null, null);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Changing only the first argument, the priority or the last argument breaks equality.
        // Even an empty EventContext differs from null.
        assertNotEquals(a, new EventImpl(7, "p", Priority.DEFAULT, null, null));
        assertNotEquals(a, new EventImpl(null, "p", Priority.HIGH, null, null));
        assertNotEquals(a, new EventImpl(null, "p", Priority.DEFAULT, null, new EventContext() {}));
    }

    @Test
    public void refusesNullPayloadOrPriority() {
        assertThrows(NullPointerException.class, () -> new EventImpl(1, null, Priority.DEFAULT, null, null));
        assertThrows(NullPointerException.class, () -> new EventImpl(1, "p", null, null, null));
    }
}
