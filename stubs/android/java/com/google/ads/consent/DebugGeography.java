// Stand-in for Google's consent SDK, which is not available here, with the members
// com.belritro.utils.ConsentManager calls. It asks nothing of a server.
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED,
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
