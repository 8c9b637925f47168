/*
 * Holds one Context and an optional play callback for the list screens. It covers tap forwarding,
 * connectivity checks, bar colours, pixel sizes for grid columns, number and byte labels, a
 * form-encoded body, and song actions. Sharing and playlist picking go through system intents and
 * an AlertDialog built on that context. Downloading runs a background AsyncTask that writes the
 * song and an image to external storage, then records a copy of the song with local paths in
 * SongDatabaseHelper. Only the two-argument constructor sets the callback, so the click methods
 * need that one.
 */
package com.belritro.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.callback.PlayCallback;
import app.model.Collection;
import app.model.Song;

import com.belritro.musics.R;
import com.belritro.musics.StatusBarHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Screen helpers shared by the lists: the play callback, the network check, sizes, and the song
 * actions (download, share, add to a playlist).
 */
public class ItemClickHelper {
    /**
     * Every method below uses it for resources, system services, toasts, dialogs and starting
     * activities.
     */
    private Context context;
    /**
     * Null when the one-argument constructor was used.
     */
    private PlayCallback callback;

    public ItemClickHelper(Context context) {
        this(context, null);
    }

    public ItemClickHelper(Context context, PlayCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Hands position and note unchanged to the callback; handleClick below makes the same call.
     */
    public void performClick(int position, String note) {
        callback.onPlay(position, note);
    }

    public void handleClick(int position, String note) {
        performClick(position, note);
    }

    /**
     * Uses the stored context; isConnected gives the same answer.
     */
    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public boolean isConnected() {
        return isNetworkAvailable();
    }

    public void applyStatusBar(Window window) {
        StatusBarHelper.applyTo(window);
    }

    public void applyNavBar(Window window) {
        // Uses the colour resource that StatusBarHelper gives the status bar.
        window.setNavigationBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
    }

    /**
     * The edge in pixels of one of span equal columns across the screen, less dp of spacing in all.
     */
    public int getColumnWidth(int span, int dp) {
        // Converts dp to pixels with the display density; for example, 16 dp at density 3 gives 48
        // px.
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        // Takes the spacing off the full screen width once, then splits the rest evenly, and the
        // cast truncates. Example: a width of 1080, span 3 and 48 px of spacing give (1080 - 48) /
        // 3 = 344.
        return (int) ((context.getResources().getDisplayMetrics().widthPixels - spacing) / span);
    }

    /**
     * Gives the same result as getColumnWidth.
     */
    public int calculateItemSize(int span, int dp) {
        return getColumnWidth(span, dp);
    }

    public Drawable createButtonBackground(int color) {
        GradientDrawable pressed = new GradientDrawable();
        // Integer division scales each channel to three quarters, so 200 becomes 150; Color.rgb
        // makes the pressed colour fully opaque.
        pressed.setColor(Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4));
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(color);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // The empty state set matches any state, and StateListDrawable uses the first match, so
        // this entry must come after the pressed one.
        states.addState(new int[]{}, normal);
        return states;
    }

    public String buildBody(String name, String title, String artist, String description) {
        try {
            // Each value is URL-encoded as UTF-8, so an & or = inside a value cannot split fields;
            // for example, a title of A&B is sent as title=A%26B.
            return "name=" + URLEncoder.encode(name, "UTF-8") + "&title=" + URLEncoder.encode(title, "UTF-8")
                    + "&artist=" + URLEncoder.encode(artist, "UTF-8") + "&description=" + URLEncoder.encode(description, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public String formatCount(Double count) {
        // Locale.US keeps the decimal point a dot. Worked values: 1250000 gives 1.3M, 1500 gives
        // 1.5K and 999 gives 999. Because the M test comes before rounding, 999999 gives 1000.0K.
        if (count >= 1000000) return String.format(Locale.US, "%.1fM", count / 1000000);
        if (count >= 1000) return String.format(Locale.US, "%.1fK", count / 1000);
        return String.format(Locale.US, "%.0f", count);
    }

    /**
     * The server sends sizes in bytes.
     */
    public String formatSize(Double bytes) {
        // Uses binary units, so 1 MB is 1048576 bytes; 1572864 gives 1.5 MB, 2048 gives 2.0 KB and
        // 512 gives 512 B.
        if (bytes >= 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024 * 1024));
        if (bytes >= 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024);
        return String.format(Locale.US, "%.0f B", bytes);
    }

    public Uri getAlbumArtUri(int albumId) {
        // The album id becomes the last path segment of the media store's album-art content URI.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    public boolean canSearchYoutube() {
        // Checks only whether some activity in the named package handles ACTION_SEARCH;
        // resolveActivity returns null when none does.
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setPackage("com.google.android.youtube");
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public void shareSong(Song song, boolean online) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // An online song is shared as a text line of title, singer and file URL; an offline song
        // is shared as the file itself.
        if (online) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, song.getTitle() + " - " + song.getSinger() + "\n" + song.getFileUrl());
        } else {
            intent.setType("audio/*");
            // Here the file URL is read as a local path and wrapped in a content URI from the
            // app's FileProvider, whose authority is the package name plus .fileprovider.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(song.getFileUrl())));
            // Lets the receiving app read that content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_song));
        // The context may not be an activity, and starting an activity from a non-activity context
        // needs NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public void showCustomOptions(Song song, boolean online) {
        addToPlaylist(song, online);
    }

    /**
     * Lists the playlists to pick from; the pick stores the song in that playlist.
     */
    public void addToPlaylist(Song song, boolean online) {
        SongDatabaseHelper database = new SongDatabaseHelper(context);
        // The online flag picks which playlists are listed, and the same flag is passed again when
        // the song is saved.
        ArrayList<Collection> playlists = database.getPlaylists(online);
        // With no playlists, only the toast is shown.
        if (playlists.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.err_no_playlist_found), Toast.LENGTH_SHORT).show();
            return;
        }
        // The names keep list order, so the dialog's index which maps straight back to playlists.
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.add_to_playlist))
                .setItems(names, (dialog, which) -> {
                    // The lambda captures the same list the names came from, so the picked index
                    // always matches.
                    database.savePlaylistSong(song, playlists.get(which).getId(), online);
                    Toast.makeText(context, context.getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * Fetches the song's file and image into the downloads folder that DownloadsFragment reads,
     * and records the download with the file's absolute path as its note.
     */
    public void downloadSong(Song song) {
        // This toast shows at once; the result toast comes later from onPostExecute on the main
        // thread.
        Toast.makeText(context, context.getString(R.string.downloading), Toast.LENGTH_SHORT).show();
        // Runs with no params; the task reads the song from its field.
        new DownloadTask(song).execute();
    }

    /**
     * One task per download. It uses the outer helper's context for storage, the database and
     * toasts.
     */
    private class DownloadTask extends AsyncTask<String, Void, Boolean> {
        private Song song;

        DownloadTask(Song song) {
            this.song = song;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The folder is external storage, then AppSettings.dbName, then temp. mkdirs creates
            // missing parents and its result is ignored, so a folder that can't be made shows up
            // as a write failure below.
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppSettings.dbName + File.separator + "temp");
            folder.mkdirs();
            try {
                // The file is named by song id, so downloading the same song again writes over the
                // earlier file.
                File file = new File(folder, song.getId() + ".mp3");
                fetch(song.getFileUrl(), file);
                File image = new File(folder, song.getId() + ".png");
                // Uses the singer image, falling back to the album image when the singer image is
                // null or empty.
                String imageUrl = song.getSingerImage() != null && !song.getSingerImage().isEmpty() ? song.getSingerImage() : song.getAlbumImage();
                // When neither image exists, nothing is fetched, yet the record below still points
                // at the .png path.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    fetch(imageUrl, image);
                }
                // Reached only after the audio fetch succeeds; a failed fetch throws past it, so
                // nothing is recorded. The copy keeps the remote file URL and album image, puts
                // the local image path in the singer image, and sets the note to the local audio
                // path.
                new SongDatabaseHelper(context).saveDownload(new Song().setId(song.getId()).setAlbumId(song.getAlbumId()).setTitle(song.getTitle())
                        .setAlbum(song.getAlbum()).setSinger(song.getSinger()).setFileUrl(song.getFileUrl()).setView(song.getView())
                        .setDownload(song.getDownload()).setDuration(song.getDuration()).setSize(song.getSize())
                        .setAlbumImage(song.getAlbumImage()).setSingerImage(image.getAbsolutePath()).setNote(file.getAbsolutePath()));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        private void fetch(String url, File target) throws Exception {
            // A reply status of 400 or above makes getInputStream throw, which fails the whole
            // download.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // try-with-resources closes both streams, even when the copy fails.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at end of stream, writing only the
                // bytes read each time.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Runs after the streams close, so the connection is released whether or not the
                // copy worked.
                connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            Toast.makeText(context, context.getString(done ? R.string.download_completed : R.string.err_server), Toast.LENGTH_SHORT).show();
        }
    }
}
