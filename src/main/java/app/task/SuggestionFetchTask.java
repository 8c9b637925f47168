/*
 * Sends body as a form POST to /suggestions through ApiTask.send, bracketing the request with the
 * StringCallback's onStart and onResult. Because send throws on an HTTP error status, reaching
 * close means the server accepted the post; the reply itself is never read.
 */
package app.task;

import android.os.AsyncTask;

import app.callback.StringCallback;

import java.io.IOException;

/**
 * Posts a song suggestion (a form body); the result is "1" once the server took it, else "0".
 */
public class SuggestionFetchTask extends AsyncTask<String, Void, String> {

    private final StringCallback callback;
    private final String body;

    public SuggestionFetchTask(StringCallback callback, String body) {
        this.callback = callback;
        this.body = body;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            ApiTask.send("/suggestions", body).close();
            return "1";
        } catch (IOException e) {
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onResult(result);
    }
}
