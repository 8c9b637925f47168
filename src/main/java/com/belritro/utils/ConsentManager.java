/*
 * Loads and shows the Google consent form with personalized and non-personalized ad options, and
 * reports back when the user closes it. showConsentForm builds and loads the form; its
 * onConsentFormLoaded listener calls showForm, and onConsentFormClosed invokes the
 * ConsentCallback. An error while loading is only logged, so the callback is not called in that
 * case.
 */
package com.belritro.utils;

import android.content.Context;
import android.util.Log;

import app.callback.ConsentCallback;

import com.belritro.musics.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {
    private Context context;
    private ConsentCallback callback;
    private ConsentForm consentForm;

    public ConsentManager(Context context, ConsentCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private void showForm() {
        // Guards against being called before showConsentForm has assigned the form.
        if (consentForm != null) consentForm.show();
    }

    /**
     * Reads the consent SDK's debug geography setting, so the result reflects only that debug
     * override being set to EEA.
     */
    public Boolean isEeaUser() {
        return ConsentInformation.getInstance(context).getDebugGeography() == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    public void showConsentForm() {
        // Get Privacy Policy URL
        URL privacyUrl = null;
        try {
            // If the string is not a valid URL, the exception is printed and privacyUrl stays null
            // when passed to the builder.
            privacyUrl = new URL(context.getString(R.string.privacy_policy_url));
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }

        // Initialize Consent-Form
        consentForm = new ConsentForm.Builder(context, privacyUrl).withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                showForm();
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                Log.d("consentStatus_form", consentStatus.toString());
                callback.onConsentResult();
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                Log.d("errorDescription", errorDescription);
            }

            @Override
            public void onConsentFormOpened() {
            }
        }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
        consentForm.load();
    }
}
