package app.task;

import android.os.AsyncTask;

import com.belritro.utils.AppSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches one page of a list from the music server and parses it with Gson. The status is "1"
 * with items, "-1" for an empty page, "0" on any failure (items then stays empty).
 */
abstract class ApiTask<T> extends AsyncTask<String, Void, String> {

    private final Class<T> type;
    private final String path;
    /**
     * Subclasses pass this to their callbacks. A fetch replaces the list instead of appending to
     * it.
     */
    ArrayList<T> items = new ArrayList<>();

    /**
     * path is relative to AppSettings.apiUrl and already holds a '?'; the page size is added.
     */
    ApiTask(Class<T> type, String path) {
        this.type = type;
        this.path = path;
    }

    @Override
    protected String doInBackground(String... params) {
        // try-with-resources closes the reader on success and on failure.
        try (Reader reader = send(path + "&limit=" + AppSettings.pageSize, null)) {
            items = new Gson().fromJson(reader, TypeToken.getParameterized(ArrayList.class, type).getType());
            // An empty page gets its own status so callers can stop asking for more.
            return items.isEmpty() ? "-1" : "1";
        } catch (Exception e) {
            // Any exception, a parse error as well as a network error, ends with an empty list and
            // "0".
            items = new ArrayList<>();
            return "0";
        }
    }

    /**
     * GETs AppSettings.apiUrl + path, or POSTs body as a form when body is not null. An HTTP error
     * status throws, as a refused connection does.
     */
    static Reader send(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppSettings.apiUrl + path).openConnection();
        if (body != null) {
            // setDoOutput makes HttpURLConnection send a POST instead of a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // getInputStream throws an IOException for an error status, so callers see one failure
        // path.
        return new InputStreamReader(connection.getInputStream(), "UTF-8");
    }
}
