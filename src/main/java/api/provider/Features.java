package api.provider;

/**
 * The features an {@link ApiProvider} offers.
 */
public interface Features {
}
