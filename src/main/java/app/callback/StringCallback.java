/*
 * Listener for work that yields one string, with onStart called separately.
 */
package app.callback;

public interface StringCallback {
    void onStart();

    void onResult(String str);
}
