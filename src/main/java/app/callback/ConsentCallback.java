package app.callback;

/**
 * Called once the consent form has closed, whatever the user chose.
 */
public interface ConsentCallback {
    /**
     * Takes no argument: the user's choice is not passed on.
     */
    void onConsentResult();
}
