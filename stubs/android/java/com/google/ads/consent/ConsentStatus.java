// Stand-in for Google's consent SDK, which is not available here. It is written in the
// short-name form com.belritro.utils.ConsentManager calls. It asks nothing of a server.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
