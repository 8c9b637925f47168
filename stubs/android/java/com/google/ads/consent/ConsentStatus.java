// Stand-in for Google's consent SDK, which is not available here, with the members
// com.belritro.utils.ConsentManager calls. It asks nothing of a server.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
