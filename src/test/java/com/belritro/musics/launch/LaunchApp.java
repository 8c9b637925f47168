package com.belritro.musics.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's main (the host's part, not a test): runs AppSession under Robolectric,
 * which stands in for the Android device. Robolectric leaves a non-daemon thread, so it exits.
 */
public class LaunchApp {
    public static void main(String[] args) {
        // JUnitCore runs the class directly, so the surefire name filter does not apply.
        Result r = new JUnitCore().run(AppSession.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTestHeader());
            System.err.println(f.getTrace());
        }
        System.out.println("LaunchApp: run=" + r.getRunCount() + " failures=" + r.getFailureCount());
        // Status 1 on any failure, for the calling shell.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
