// Stand-in for Google's consent SDK, which is not available here. It is written in the
// short-name form com.belritro.utils.ConsentManager calls. It asks nothing of a server.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /** Form loaded. */
    public void a() {
    }

    /** Form closed. */
    public void a(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    /** Form error. */
    public void a(String errorDescription) {
    }

    /** Form opened. */
    public void b() {
    }
}
