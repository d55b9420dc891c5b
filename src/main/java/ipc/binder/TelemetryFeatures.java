/*
 * Declares the client-telemetry feature constant and a one-element array holding it.
 */
package ipc.binder;

import feature.ApiFeature;

public abstract class TelemetryFeatures {
    public static final ApiFeature CLIENT_TELEMETRY_FEATURE = new ApiFeature("CLIENT_TELEMETRY", 1L);
    public static final ApiFeature[] FEATURES = {CLIENT_TELEMETRY_FEATURE};
}
