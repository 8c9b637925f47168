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

    private void dismissForm() {
        if (consentForm != null) consentForm.b();
    }

    public Boolean isEeaUser() {
        return ConsentInformation.a(context).b() == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    public void showConsentForm() {
        // Get Privacy Policy URL
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(context.getString(R.string.privacy_policy_url));
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }

        // Initialize Consent-Form
        consentForm = new ConsentForm.Builder(context, privacyUrl).a(new ConsentFormListener() {
            @Override
            public void a() {
                dismissForm();
            }

            @Override
            public void a(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                Log.d("consentStatus_form", consentStatus.toString());
                callback.onConsentResult();
            }

            @Override
            public void a(String errorDescription) {
                Log.d("errorDescription", errorDescription);
            }

            @Override
            public void b() {
            }
        }).c().b().a();
        consentForm.a();
    }
}
