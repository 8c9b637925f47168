// Stand-in for Google's consent SDK, which is not available here, with the members
// com.belritro.utils.ConsentManager calls. It asks nothing of a server.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }

    public void onConsentFormOpened() {
    }
}
