/*
 * Receives a play request as a list index and a note string.
 */
package app.callback;

public interface PlayCallback {
    void onPlay(int index, String note);
}
