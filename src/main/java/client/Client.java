package client;

/**
 * The client an {@link api.provider.ApiProvider} hands out.
 */
public interface Client {
}
