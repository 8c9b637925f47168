// Stand-in for the Facebook Audience Network SDK, which is not available here.
// It serves no ad and asks nothing of a server.
// The banner is a plain light box of the banner's height with a short "Ad" label.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        int height = Math.round(adSize.getHeight() * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setMinimumHeight(height);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(238, 238, 238));
        setTextColor(Color.GRAY);
        setText("Ad");
    }

    /**
     * Does nothing here, while the real AdView requests an ad.
     */
    public void loadAd() {
    }
}
