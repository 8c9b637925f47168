// Stand-in for Google's consent SDK, which is not available here. It is written in the
// short-name form com.belritro.utils.ConsentManager calls. It asks nothing of a server.
// No real form is shown: load reports loaded on the main thread (so the caller has its form
// field set by then), and show reports opened and then closed with UNKNOWN, not ad-free.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        this.listener = builder.listener;
    }

    /** Load. */
    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a();
                }
            }
        });
    }

    /** Show. */
    public void b() {
        if (listener != null) {
            listener.b();
            listener.a(ConsentStatus.UNKNOWN, false);
        }
    }

    public static class Builder {
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
        }

        /** Listener. */
        public Builder a(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** Personalized option. */
        public Builder c() {
            return this;
        }

        /** Non-personalized option. */
        public Builder b() {
            return this;
        }

        /** Build. */
        public ConsentForm a() {
            return new ConsentForm(this);
        }
    }
}
