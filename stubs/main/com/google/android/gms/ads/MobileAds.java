// Stand-in for the ads library's MobileAds (no ad service is rebuilt here): keeps the request
// configuration and the app id it is given.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static String applicationId;

    private MobileAds() {
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void initialize(Context context, String appId) {
        // Only stores the id; the real SDK starts itself here.
        applicationId = appId;
    }
}
