// Stand-in for the Facebook Audience Network SDK, which is not available here.
// It serves no ad and asks nothing of a server.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50(50);

    private final int height;

    AdSize(int height) {
        this.height = height;
    }

    int getHeight() {
        return height;
    }
}
