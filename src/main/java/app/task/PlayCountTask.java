package app.task;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Tells the server that a song was played; the answer and any failure are ignored.
 */
public class PlayCountTask extends AsyncTask<String, Void, String> {

    private final String songId;

    public PlayCountTask(String songId) {
        this.songId = songId;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // An empty body, not null, makes send POST. The reader is closed at once because the
            // answer is unused.
            ApiTask.send("/songs/" + songId + "/play", "").close();
        } catch (IOException e) {
            // a lost play count is not worth telling the user about
        }
        return null;
    }
}
