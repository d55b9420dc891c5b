/*
 * Declares where callers get a Client and the set of Features it supports.
 */
package api.provider;

import client.Client;

public interface ApiProvider {
    Client getClient();
    Features getFeatures();
}
