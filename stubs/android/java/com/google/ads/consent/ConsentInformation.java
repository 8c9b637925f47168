// Stand-in for Google's consent SDK, which is not available here. It is written in the
// short-name form com.belritro.utils.ConsentManager calls. It asks nothing of a server.
// The geography is DEBUG_GEOGRAPHY_DISABLED (not EEA) unless a call to a(DebugGeography) sets it.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation() {
    }

    /** The instance. */
    public static synchronized ConsentInformation a(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** Sets the geography in force. */
    public void a(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    /** The geography in force. */
    public DebugGeography b() {
        return debugGeography;
    }
}
