/*
 * Tests LazyProvider.wrap. The wrapped provider is called at most once and its result is cached.
 * Wrapping an already lazy provider returns it unchanged. A provider that re-enters its own
 * wrapper and yields a different object causes an IllegalStateException.
 */
package provider.scoped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import inject.Provider;
import org.junit.Test;

public class LazyProviderTest {

    @Test
    public void asksItsProviderOnceAndWrapsOnlyOnce() {
        // A one-element array serves as a counter the lambda can change.
        int[] calls = {0};
        // Each call builds a new array, so assertSame passes only if the second get returns the
        // cached first result.
        Provider lazy = LazyProvider.wrap(() -> new Object[] {++calls[0]});
        Object first = lazy.get();
        assertSame(first, lazy.get());
        assertEquals(1, calls[0]);
        assertSame(lazy, LazyProvider.wrap(lazy));
    }

    @Test
    public void refusesARecursiveCallWithADifferentResult() {
        Provider[] lazy = new Provider[1];
        int[] depth = {0};
        lazy[0] = LazyProvider.wrap(() -> {
            // Only the outermost call recurses. The inner get yields one new Object, then the
            // outer call returns another new Object, which differs from it, so get must throw.
            if (depth[0]++ == 0) {
                lazy[0].get();
            }
            return new Object();
        });
        assertThrows(IllegalStateException.class, lazy[0]::get);
    }
}
