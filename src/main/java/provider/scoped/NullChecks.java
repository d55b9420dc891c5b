/*
 * Passes a reference through, throwing NullPointerException without message on null.
 */
package provider.scoped;

final class NullChecks {

    private NullChecks() {
    }

    static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
