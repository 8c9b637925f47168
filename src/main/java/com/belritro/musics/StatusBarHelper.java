package com.belritro.musics;

import android.view.Window;
import android.view.WindowManager;

/**
 * Gives the status bar the app's dark primary colour.
 */
public class StatusBarHelper {

    public static void applyTo(Window window) {
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds,
        // so this flag must be added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(window.getContext().getResources().getColor(R.color.colorPrimaryDark));
    }
}
