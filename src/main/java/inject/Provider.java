package inject;

/**
 * Supplies an instance.
 */
public interface Provider {
    Object get();
}
