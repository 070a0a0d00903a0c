// Stand-in for Adjust's start configuration.
package com.adjust.sdk;

import android.content.Context;

/**
 * Ignores the context argument; keeps only token and environment.
 */
public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";
    public final String appToken;
    public final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }
}
