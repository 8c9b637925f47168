// Stand-in for Google's consent SDK, which is not available here, with the members
// com.belritro.utils.ConsentManager calls. It asks nothing of a server.
// The geography is DEBUG_GEOGRAPHY_DISABLED (not EEA) unless setDebugGeography sets it.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    public DebugGeography getDebugGeography() {
        return debugGeography;
    }
}
