/*
 * Keeps songs in a local SQLite database across eight tables: downloads, favorites, playlists,
 * playlist songs and recently played songs. Playlists, playlist songs and recents each have an
 * online table and an offline table with fewer columns, chosen by an online flag. The constructor
 * opens one writable connection that every method shares, and SQLiteOpenHelper creates or rebuilds
 * the tables through onCreate and onUpgrade on that open. Save methods turn a Song into
 * ContentValues, storing apostrophes in some text fields as %27. Read methods walk a cursor by
 * column name to rebuild Song or Collection objects and decode that again, and the offline tables
 * are read through projections padded with NULL columns so the same reading code serves both.
 */
package com.belritro.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import app.model.Collection;
import app.model.Song;
import app.task.PlayCountTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SongDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = SongDatabaseHelper.class.getSimpleName();
    /**
     * Opened once in the constructor; every query, insert and delete in this class goes through
     * it, and no method here closes it.
     */
    private SQLiteDatabase database;
    /**
     * Per-table projections; readers find columns by name with getColumnIndex, so the order here
     * need not match the CREATE statements.
     */
    private String[] downloadColumns;
    private String[] playlistSongColumns;
    private String[] recentColumns;
    /** The same projections for the offline tables, with NULL for the columns they lack. */
    private String[] playlistSongOffColumns;
    private String[] recentOffColumns;
    private String[] playlistColumns;
    /**
     * Song tables and playlist tables both name their key column id.
     */
    private static String playlistIdColumn = "id";
    private static String playlistNameColumn = "name";
    private static String songIdColumn = "id";
    private static String sidColumn = "sid";
    private static String pidColumn = "pid";
    private static String albumIdColumn = "album_id";
    private static String albumColumn = "album";
    private static String titleColumn = "title";
    private static String singerColumn = "singer";
    private static String urlColumn = "url";
    private static String durationColumn = "duration";
    private static String singerImageColumn = "singer_image";
    private static String albumImageColumn = "album_image";
    private static String sizeColumn = "size";
    private static String viewsColumn = "views";
    private static String downloadsColumn = "downloads";
    private static String descColumn = "desc";
    /**
     * Each CREATE uses IF NOT EXISTS, so running it against a database that already has the table
     * leaves that table and its rows untouched.
     */
    private static final String createPlaylistSql = "CREATE TABLE IF NOT EXISTS playlist(" + playlistIdColumn + " integer PRIMARY KEY AUTOINCREMENT, " + playlistNameColumn + " TEXT);";
    private static final String createPlaylistOfflineSql = "CREATE TABLE IF NOT EXISTS playlist_offline(" + playlistIdColumn + " integer PRIMARY KEY AUTOINCREMENT, " + playlistNameColumn + " TEXT);";
    /**
     * Links a song to a playlist through pid, the playlist id stored as text.
     */
    private static final String createPlaylistSongSql = "CREATE TABLE IF NOT EXISTS playlist_song(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT," + sidColumn + " TEXT," + pidColumn + " TEXT," + albumIdColumn + " TEXT," + titleColumn + " TEXT," + albumColumn + " TEXT," + singerColumn + " TEXT," + urlColumn + " TEXT," + singerImageColumn + " TEXT," + albumImageColumn + " TEXT," + sizeColumn + " TEXT," + durationColumn + " TEXT," + viewsColumn + " TEXT," + downloadsColumn + " TEXT," + descColumn + " TEXT);";
    /**
     * The offline song tables lack some online columns: playlist_song_offline has no album_id,
     * album, size or desc, and recent_off has no album_id, album or size.
     */
    private static final String createPlaylistSongOfflineSql = "CREATE TABLE IF NOT EXISTS playlist_song_offline(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT," + sidColumn + " TEXT," + titleColumn + " TEXT," + singerColumn + " TEXT," + durationColumn + " TEXT," + urlColumn + " TEXT," + singerImageColumn + " TEXT," + albumImageColumn + " TEXT," + pidColumn + " TEXT," + viewsColumn + " TEXT," + downloadsColumn + " TEXT);";
    private static final String createRecentSql = "CREATE TABLE IF NOT EXISTS recent(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT," + sidColumn + " TEXT," + albumIdColumn + " TEXT," + titleColumn + " TEXT," + albumColumn + " TEXT," + singerColumn + " TEXT," + urlColumn + " TEXT," + singerImageColumn + " TEXT," + albumImageColumn + " TEXT," + sizeColumn + " TEXT," + durationColumn + " TEXT," + viewsColumn + " TEXT," + downloadsColumn + " TEXT," + descColumn + " TEXT);";
    private static final String createRecentOffSql = "CREATE TABLE IF NOT EXISTS recent_off(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT," + sidColumn + " TEXT," + titleColumn + " TEXT," + descColumn + " TEXT," + singerColumn + " TEXT," + durationColumn + " TEXT," + urlColumn + " TEXT," + singerImageColumn + " TEXT," + albumImageColumn + " TEXT," + viewsColumn + " TEXT," + downloadsColumn + " TEXT);";
    private static final String createFavoritesSql = "CREATE TABLE IF NOT EXISTS favorites(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT," + sidColumn + " TEXT," + albumIdColumn + " TEXT," + titleColumn + " TEXT," + albumColumn + " TEXT," + singerColumn + " TEXT," + urlColumn + " TEXT," + singerImageColumn + " TEXT," + albumImageColumn + " TEXT," + sizeColumn + " TEXT," + durationColumn + " TEXT," + viewsColumn + " TEXT," + downloadsColumn + " TEXT," + descColumn + " TEXT);";
    /**
     * Only download has tempid, which saveDownload fills from the song's note and isDownloaded and
     * getDownloads read back.
     */
    private static final String createDownloadSql = "CREATE TABLE IF NOT EXISTS download(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT," + sidColumn + " TEXT," + albumIdColumn + " TEXT," + titleColumn + " TEXT," + albumColumn + " TEXT," + singerColumn + " TEXT," + urlColumn + " TEXT," + singerImageColumn + " TEXT," + albumImageColumn + " TEXT," + durationColumn + " TEXT," + sizeColumn + " TEXT," + viewsColumn + " TEXT," + downloadsColumn + " TEXT," + descColumn + " TEXT,tempid TEXT);";


    public SongDatabaseHelper(Context context) {
        // File name and schema version come from AppSettings; a version above the one stored on
        // the device makes the first open run onUpgrade.
        super(context, AppSettings.dbFileName, null, AppSettings.dbVersion);
        downloadColumns = new String[]{songIdColumn, sidColumn, albumIdColumn, titleColumn, albumColumn, singerColumn, urlColumn, durationColumn, singerImageColumn, albumImageColumn, sizeColumn, viewsColumn, downloadsColumn, "tempid", descColumn};
        playlistColumns = new String[]{playlistIdColumn, playlistNameColumn};
        playlistSongColumns = new String[]{songIdColumn, sidColumn, pidColumn, albumIdColumn, titleColumn, albumColumn, singerColumn, urlColumn, singerImageColumn, albumImageColumn, durationColumn, sizeColumn, viewsColumn, downloadsColumn, descColumn};
        recentColumns = new String[]{songIdColumn, sidColumn, albumIdColumn, titleColumn, albumColumn, singerColumn, urlColumn, singerImageColumn, albumImageColumn, durationColumn, sizeColumn, viewsColumn, downloadsColumn, descColumn};
        // NULL AS keeps the column name in the cursor, so getColumnIndex finds it and getString
        // returns null rather than failing on a missing index of -1.
        playlistSongOffColumns = new String[]{songIdColumn, sidColumn, pidColumn, "NULL AS " + albumIdColumn, titleColumn, "NULL AS " + albumColumn, singerColumn, urlColumn, singerImageColumn, albumImageColumn, durationColumn, "NULL AS " + sizeColumn, viewsColumn, downloadsColumn, "NULL AS " + descColumn};
        recentOffColumns = new String[]{songIdColumn, sidColumn, "NULL AS " + albumIdColumn, titleColumn, "NULL AS " + albumColumn, singerColumn, urlColumn, singerImageColumn, albumImageColumn, durationColumn, "NULL AS " + sizeColumn, viewsColumn, downloadsColumn, descColumn};
        // Opening here makes SQLiteOpenHelper run onCreate or onUpgrade at once, so the tables
        // exist before any other method uses the connection.
        database = getWritableDatabase();
    }

    /**
     * String.valueOf on a null String gives the text "null", so a null id is bound as that text
     * and matches no row whose sid is NULL.
     */
    private static String[] whereArgs(String value) {
        return new String[]{String.valueOf(value)};
    }

    /**
     * Tests by sid alone, across every playlist in the chosen table; the projection only shapes
     * the rows being counted.
     */
    private Boolean hasPlaylistSong(String songId, Boolean online) {
        String table = online ? "playlist_song" : "playlist_song_offline";
        Cursor query = this.database.query(table, online ? playlistSongColumns : playlistSongOffColumns, sidColumn + "=?", whereArgs(songId), null, null, null);
        Boolean exists = query != null && query.getCount() > 0;
        if (query != null) {
            query.close();
        }
        return exists;
    }

    /**
     * The same existence test against recent or recent_off.
     */
    private Boolean hasRecentSong(String songId, Boolean online) {
        String table = online ? "recent" : "recent_off";
        Cursor query = this.database.query(table, online ? recentColumns : recentOffColumns, sidColumn + "=?", whereArgs(songId), null, null, null);
        Boolean exists = query != null && query.getCount() > 0;
        if (query != null) {
            query.close();
        }
        return exists;
    }

    /**
     * Removes every song row whose pid equals the playlist id; deletePlaylist calls it right after
     * removing the playlist row.
     */
    private void deletePlaylistSongs(String playlistId, Boolean online) {
        String table = online ? "playlist_song" : "playlist_song_offline";
        this.database.delete(table, pidColumn + "=?", whereArgs(playlistId));
    }

    /**
     * Lists playlists sorted by name, each as a Collection of id, name and the four strings from
     * getPlaylistCovers, so every playlist costs one more query. Any exception is logged, and the
     * playlists read so far are returned.
     */
    public ArrayList<Collection> getPlaylists(Boolean online) {
        ArrayList<Collection> arrayList = new ArrayList<>();
        try {
            Cursor query = this.database.query(online ? "playlist" : "playlist_offline", playlistColumns, null, null, null, null, playlistNameColumn + " ASC");
            // moveToFirst fails on an empty result, which returns the empty list.
            if (query == null || !query.moveToFirst()) {
                if (query != null) query.close();
                return arrayList;
            }
            for (int i = 0; i < query.getCount(); i++) {
                String playlistId = query.getString(query.getColumnIndex(playlistIdColumn));
                arrayList.add(new Collection(playlistId, query.getString(query.getColumnIndex(playlistNameColumn)), getPlaylistCovers(playlistId, online)));
                query.moveToNext();
            }
            query.close();
            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
            return arrayList;
        }
    }

    /**
     * Newest first: AUTOINCREMENT ids only grow, and saveRecentSong deletes a song's old row
     * before inserting, so a replayed song has the highest id. The limit string becomes the LIMIT
     * clause for the online table only; the recent_off query returns every row.
     */
    public ArrayList<Song> getRecentSongs(Boolean online, String limit) {
        ArrayList<Song> arrayList = new ArrayList<>();
        String table = online ? "recent" : "recent_off";
        Cursor query = online ? this.database.query(table, recentColumns, null, null, null, null, songIdColumn + " DESC", limit) : this.database.query(table, recentOffColumns, null, null, null, null, songIdColumn + " DESC");
        // A null or empty cursor leaves the list empty.
        if (query != null && query.getCount() > 0) {
            query.moveToFirst();
            for (int i = 0; i < query.getCount(); i++) {
                String songId = query.getString(query.getColumnIndex(sidColumn));
                String albumId = query.getString(query.getColumnIndex(albumIdColumn));
                String album = query.getString(query.getColumnIndex(albumColumn));
                String singer = query.getString(query.getColumnIndex(singerColumn));
                // Titles are stored with apostrophes encoded as %27
                String title = query.getString(query.getColumnIndex(titleColumn)).replace("%27", "'");
                String singerImage = query.getString(query.getColumnIndex(singerImageColumn));
                String albumImage = query.getString(query.getColumnIndex(albumImageColumn));
                // A recent_off row has no album_id, album or size column; its projection gives
                // NULL for them.
                arrayList.add(new Song().setId(songId).setAlbumId(albumId).setTitle(title).setSinger(singer).setAlbum(album).setFileUrl(query.getString(query.getColumnIndex(urlColumn))).setSingerImage(singerImage).setAlbumImage(albumImage).setSize(query.getString(query.getColumnIndex(sizeColumn))).setDuration(query.getString(query.getColumnIndex(durationColumn))).setDisclaimer(query.getString(query.getColumnIndex(descColumn))).setDownload(query.getString(query.getColumnIndex(downloadsColumn))).setView(query.getString(query.getColumnIndex(viewsColumn))));
                query.moveToNext();
            }
        }
        if (query != null) {
            query.close();
        }
        return arrayList;
    }

    /**
     * Inserts a row holding only the name, letting id autoincrement, and returns the whole
     * refreshed, name-sorted list rather than the new id.
     */
    public ArrayList<Collection> addPlaylist(String name, Boolean online) {
        String table = online ? "playlist" : "playlist_offline";
        ContentValues contentValues = new ContentValues();
        contentValues.put(playlistNameColumn, name);
        this.database.insert(table, null, contentValues);
        return getPlaylists(online);
    }

    /**
     * Each call inserts a new row; an earlier row for the same song id stays in place.
     */
    public void saveDownload(Song song) {
        // ContentValues binds the text as it is, so readers get it back unchanged.
        String disclaimer = song.getDisclaimer();
        // Apostrophes in titles are stored as %27 and turned back by getRecentSongs,
        // getDownloads, getPlaylistSongs and getFavorites.
        String title = song.getTitle().replace("'", "%27");
        String fileUrl = song.getFileUrl();
        ContentValues contentValues = new ContentValues();
        contentValues.put(sidColumn, song.getId());
        contentValues.put(albumIdColumn, song.getAlbumId());
        contentValues.put(titleColumn, title);
        contentValues.put(albumColumn, song.getAlbum());
        contentValues.put(singerColumn, song.getSinger());
        contentValues.put(durationColumn, song.getDuration());
        contentValues.put(urlColumn, fileUrl);
        contentValues.put(singerImageColumn, song.getSingerImage());
        contentValues.put(albumImageColumn, song.getAlbumImage());
        contentValues.put(sizeColumn, song.getSize());
        contentValues.put(viewsColumn, song.getView());
        contentValues.put(downloadsColumn, song.getDownload());
        // The song's note is stored as tempid; getDownloads gives it back as the note and builds
        // the file path from it.
        contentValues.put("tempid", song.getNote());
        contentValues.put(descColumn, disclaimer);
        Log.i(TAG, "Try to save download");
        try {
            // insert returns the new row id, or -1 if the row was not written, and that value is
            // not used here.
            this.database.insert("download", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves a song to the top of the recent list for the chosen table, trims the online table,
     * then reports the play through PlayCountTask.
     */
    public void saveRecentSong(Song song, Boolean online) {
        Log.i(TAG, "Save recent");
        String table = "recent";
        // The trim always reads and deletes in recent, whatever online is; table switches to
        // recent_off only after it.
        Cursor query = this.database.query(table, recentColumns, null, null, null, null, null);
        // Keep the online history short by dropping the oldest entry
        if (query != null) {
            // The count is taken before the new insert: with 21 rows, the rows for one song id are
            // deleted, and if that removed one row the insert brings the count back to 21.
            if (query.getCount() > 20) {
                query.moveToFirst();
                this.database.delete(table, sidColumn + "=?", whereArgs(query.getString(query.getColumnIndex(sidColumn))));
            }
        }
        if (query != null) {
            query.close();
        }
        if (!online) {
            table = "recent_off";
        }
        // Delete then insert rather than update, so the re-saved song gets a new, higher id and
        // sorts first in getRecentSongs.
        if (hasRecentSong(song.getId(), online)) {
            this.database.delete(table, sidColumn + "=?", whereArgs(song.getId()));
        }
        String fileUrl = song.getFileUrl();
        String disclaimer = song.getDisclaimer();
        String title = song.getTitle().replace("'", "%27");
        ContentValues contentValues = new ContentValues();
        contentValues.put(sidColumn, song.getId());
        contentValues.put(albumIdColumn, song.getAlbumId());
        contentValues.put(titleColumn, title);
        contentValues.put(singerColumn, song.getSinger());
        contentValues.put(albumColumn, song.getAlbum());
        contentValues.put(durationColumn, song.getDuration());
        contentValues.put(urlColumn, fileUrl);
        contentValues.put(singerImageColumn, song.getSingerImage());
        contentValues.put(albumImageColumn, song.getAlbumImage());
        contentValues.put(sizeColumn, song.getSize());
        contentValues.put(descColumn, disclaimer);
        contentValues.put(viewsColumn, song.getView());
        contentValues.put(downloadsColumn, song.getDownload());
        if (!online) {
            // recent_off has no album_id, album or size column
            contentValues.remove(albumIdColumn);
            contentValues.remove(albumColumn);
            contentValues.remove(sizeColumn);
        }
        try {
            this.database.insert(table, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a non-null id is handed to PlayCountTask, which is started with an empty argument
        // array after the row is written.
        if (song.getId() != null) {
            new PlayCountTask(song.getId()).execute(new String[0]);
        }
    }

    /**
     * Puts a song into a playlist; the song's old row in this table is deleted first, whatever
     * playlist it belonged to, so afterwards the song sits in this playlist only.
     */
    public void savePlaylistSong(Song song, String playlistId, Boolean online) {
        String table = online ? "playlist_song" : "playlist_song_offline";
        if (hasPlaylistSong(song.getId(), online)) {
            this.database.delete(table, sidColumn + "=?", whereArgs(song.getId()));
        }
        String disclaimer = song.getDisclaimer();
        String title = song.getTitle().replace("'", "%27");
        // Title, album and singer must be non-null, since replace is called on each; a null one
        // throws after the old row has already been deleted.
        String album = song.getAlbum().replace("'", "%27");
        String singer = song.getSinger().replace("'", "%27");
        ContentValues contentValues = new ContentValues();
        contentValues.put(sidColumn, song.getId());
        // getPlaylistSongs, getPlaylistCovers and deletePlaylistSongs all filter on this pid
        // value.
        contentValues.put(pidColumn, playlistId);
        contentValues.put(titleColumn, title);
        contentValues.put(albumColumn, album);
        contentValues.put(singerColumn, singer);
        contentValues.put(singerImageColumn, song.getSingerImage());
        contentValues.put(albumImageColumn, song.getAlbumImage());
        contentValues.put(descColumn, disclaimer);
        contentValues.put(singerColumn, song.getSinger());
        contentValues.put(durationColumn, song.getDuration());
        contentValues.put(urlColumn, song.getFileUrl());
        contentValues.put(sizeColumn, song.getSize());
        contentValues.put(viewsColumn, song.getView());
        contentValues.put(downloadsColumn, song.getDownload());
        if (!online) {
            // playlist_song_offline has no album, size or desc column
            contentValues.remove(albumColumn);
            contentValues.remove(sizeColumn);
            contentValues.remove(descColumn);
        }
        this.database.insert(table, null, contentValues);
    }

    /**
     * True only when a download row exists and a file exists at the path held in its tempid; a row
     * whose file is gone reads as not downloaded. Only the first matching row is checked.
     */
    public Boolean isDownloaded(String songId) {
        Cursor query = this.database.query("download", downloadColumns, sidColumn + "=?", whereArgs(songId), null, null, null);
        boolean exists = false;
        if (query != null && query.getCount() > 0) {
            query.moveToFirst();
            exists = new File(query.getString(query.getColumnIndex("tempid"))).exists();
        }
        if (query != null) {
            query.close();
        }
        return exists;
    }

    /**
     * Builds exactly four strings from a playlist's song rows; getPlaylists passes them on as the
     * playlist's cover images.
     */
    public ArrayList<String> getPlaylistCovers(String playlistId, Boolean online) {
        String table = online ? "playlist_song" : "playlist_song_offline";
        ArrayList<String> arrayList = new ArrayList<>();
        Cursor query = this.database.query(table, new String[]{singerImageColumn, albumImageColumn}, pidColumn + "=?", whereArgs(playlistId), null, null, "");
        if (query == null || query.getCount() <= 0) {
            // Placeholder entries for an empty playlist
            arrayList.add("1");
            arrayList.add("1");
            arrayList.add("1");
            arrayList.add("1");
            return arrayList;
        }
        query.moveToFirst();
        // Always collect four images; past the last row fall back to the first album image
        for (int i = 0; i < 4; i++) {
            try {
                arrayList.add(query.getString(query.getColumnIndex(singerImageColumn)));
                query.moveToNext();
            } catch (Exception e) {
                query.moveToFirst();
                arrayList.add(query.getString(query.getColumnIndex(albumImageColumn)));
            }
        }
        Collections.reverse(arrayList);
        query.close();
        return arrayList;
    }

    /**
     * Each call inserts a new row; title, album and singer are stored with %27 and must be
     * non-null, and getFavorites decodes all three.
     */
    public void saveFavorite(Song song) {
        String disclaimer = song.getDisclaimer();
        String title = song.getTitle().replace("'", "%27");
        String album = song.getAlbum().replace("'", "%27");
        String singer = song.getSinger().replace("'", "%27");
        String fileUrl = song.getFileUrl();
        ContentValues contentValues = new ContentValues();
        contentValues.put(sidColumn, song.getId());
        contentValues.put(albumIdColumn, song.getAlbumId());
        contentValues.put(titleColumn, title);
        contentValues.put(albumColumn, album);
        contentValues.put(singerColumn, singer);
        contentValues.put(durationColumn, song.getDuration());
        contentValues.put(urlColumn, fileUrl);
        contentValues.put(singerImageColumn, song.getSingerImage());
        contentValues.put(albumImageColumn, song.getAlbumImage());
        contentValues.put(sizeColumn, song.getSize());
        contentValues.put(viewsColumn, song.getView());
        contentValues.put(downloadsColumn, song.getDownload());
        contentValues.put(descColumn, disclaimer);
        this.database.insert("favorites", null, contentValues);
    }

    public Boolean isFavorite(String songId) {
        // favorites has the same columns as recent, so recentColumns serves as its projection;
        // only the row count matters.
        Cursor query = this.database.query("favorites", recentColumns, sidColumn + "=?", whereArgs(songId), null, null, null);
        Boolean exists = query != null && query.getCount() > 0;
        if (query != null) {
            query.close();
        }
        return exists;
    }

    /**
     * An empty orderBy adds no ORDER BY clause, so rows come in the order SQLite returns them. For
     * offline rows the padded projection gives null album id, album, size and disclaimer.
     */
    public ArrayList<Song> getPlaylistSongs(String playlistId, Boolean online) {
        String table = online ? "playlist_song" : "playlist_song_offline";
        ArrayList<Song> arrayList = new ArrayList<>();
        Cursor query = this.database.query(table, online ? playlistSongColumns : playlistSongOffColumns, pidColumn + "=?", whereArgs(playlistId), null, null, "");
        if (query != null && query.getCount() > 0) {
            query.moveToFirst();
            for (int i = 0; i < query.getCount(); i++) {
                String songId = query.getString(query.getColumnIndex(sidColumn));
                String albumId = query.getString(query.getColumnIndex(albumIdColumn));
                String songPlaylistId = query.getString(query.getColumnIndex(pidColumn));
                String title = query.getString(query.getColumnIndex(titleColumn)).replace("%27", "'");
                String album = query.getString(query.getColumnIndex(albumColumn));
                String singer = query.getString(query.getColumnIndex(singerColumn));
                String disclaimer = query.getString(query.getColumnIndex(descColumn));
                String duration = query.getString(query.getColumnIndex(durationColumn));
                String fileUrl = query.getString(query.getColumnIndex(urlColumn));
                String singerImage = query.getString(query.getColumnIndex(singerImageColumn));
                String albumImage = query.getString(query.getColumnIndex(albumImageColumn));
                String size = query.getString(query.getColumnIndex(sizeColumn));
                String views = query.getString(query.getColumnIndex(viewsColumn));
                String downloads = query.getString(query.getColumnIndex(downloadsColumn));
                // The row's pid value is passed to setLegacySinger.
                arrayList.add(new Song().setId(songId).setAlbumId(albumId).setLegacySinger(songPlaylistId).setTitle(title).setAlbum(album).setSinger(singer).setDuration(duration).setSinger(singer).setFileUrl(fileUrl).setSingerImage(singerImage).setAlbumImage(albumImage).setSize(size).setDuration(duration).setDisclaimer(disclaimer).setDownload(downloads).setView(views));
                query.moveToNext();
            }
        }
        if (query != null) {
            query.close();
        }
        return arrayList;
    }

    public void deleteDownload(String songId) {
        // Deletes every download row with that sid, whatever file it points at.
        this.database.delete("download", sidColumn + "=?", whereArgs(songId));
    }

    public void deletePlaylistSong(String songId, Boolean online) {
        // Deletes the song from every playlist in the chosen table, not from one playlist.
        this.database.delete(online ? "playlist_song" : "playlist_song_offline", sidColumn + "=?", whereArgs(songId));
    }

    public void deleteFavorite(String songId) {
        this.database.delete("favorites", sidColumn + "=?", whereArgs(songId));
    }

    public void deletePlaylist(String playlistId, Boolean online) {
        // songIdColumn also holds "id", the playlist key, so this matches the playlist's own row;
        // its song rows go next through deletePlaylistSongs.
        this.database.delete(online ? "playlist" : "playlist_offline", songIdColumn + "=?", whereArgs(playlistId));
        deletePlaylistSongs(playlistId, online);
    }

    /**
     * Rows come back in the order SQLite returns them, because the orderBy is empty.
     */
    public ArrayList<Song> getDownloads() {
        ArrayList<Song> arrayList = new ArrayList<>();
        Cursor query = this.database.query("download", downloadColumns, null, null, null, null, "");
        if (query != null && query.getCount() > 0) {
            query.moveToFirst();
            for (int i = 0; i < query.getCount(); i++) {
                String songId = query.getString(query.getColumnIndex(sidColumn));
                String albumId = query.getString(query.getColumnIndex(albumIdColumn));
                String album = query.getString(query.getColumnIndex(albumColumn));
                String singer = query.getString(query.getColumnIndex(singerColumn));
                String title = query.getString(query.getColumnIndex(titleColumn)).replace("%27", "'");
                String singerImage = query.getString(query.getColumnIndex(singerImageColumn));
                String albumImage = query.getString(query.getColumnIndex(albumImageColumn));
                String disclaimer = query.getString(query.getColumnIndex(descColumn));
                String duration = query.getString(query.getColumnIndex(durationColumn));
                String views = query.getString(query.getColumnIndex(viewsColumn));
                String downloads = query.getString(query.getColumnIndex(downloadsColumn));
                String tempId = query.getString(query.getColumnIndex("tempid"));
                // Downloaded files live in the app's temp folder on external storage
                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppSettings.dbName + File.separator + "temp/" + tempId;
                arrayList.add(new Song().setId(songId).setTitle(title).setAlbumId(albumId).setAlbum(album).setSinger(singer).setFileUrl(filePath).setSingerImage(singerImage).setAlbumImage(albumImage).setDuration(duration).setView(views).setDownload(downloads).setNote(tempId).setDisclaimer(disclaimer));
                query.moveToNext();
            }
        }
        if (query != null) {
            query.close();
        }
        return arrayList;
    }

    /**
     * Album and singer are decoded as well as the title, matching saveFavorite's encoding. Any
     * exception, such as replace on a null stored value, is logged and ends the read with the
     * songs collected so far.
     */
    public ArrayList<Song> getFavorites() {
        ArrayList<Song> arrayList = new ArrayList<>();
        try {
            Cursor query = this.database.query("favorites", recentColumns, null, null, null, null, null);
            // moveToFirst fails on an empty table, which returns the empty list.
            if (query == null || !query.moveToFirst()) {
                if (query != null) query.close();
                return arrayList;
            }
            for (int i = 0; i < query.getCount(); i++) {
                String songId = query.getString(query.getColumnIndex(sidColumn));
                String title = query.getString(query.getColumnIndex(titleColumn)).replace("%27", "'");
                String album = query.getString(query.getColumnIndex(albumColumn)).replace("%27", "'");
                String singer = query.getString(query.getColumnIndex(singerColumn)).replace("%27", "'");
                String albumId = query.getString(query.getColumnIndex(albumIdColumn));
                String fileUrl = query.getString(query.getColumnIndex(urlColumn));
                String singerImage = query.getString(query.getColumnIndex(singerImageColumn));
                String albumImage = query.getString(query.getColumnIndex(albumImageColumn));
                String disclaimer = query.getString(query.getColumnIndex(descColumn));
                String duration = query.getString(query.getColumnIndex(durationColumn));
                String size = query.getString(query.getColumnIndex(sizeColumn));
                String views = query.getString(query.getColumnIndex(viewsColumn));
                String downloads = query.getString(query.getColumnIndex(downloadsColumn));
                arrayList.add(new Song().setId(songId).setAlbumId(albumId).setTitle(title).setAlbum(album).setSinger(singer).setFileUrl(fileUrl).setSingerImage(singerImage).setAlbumImage(albumImage).setDuration(duration).setSize(size).setDownload(downloads).setView(views).setDisclaimer(disclaimer));
                query.moveToNext();
            }
            query.close();
            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
            return arrayList;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(createDownloadSql);
            db.execSQL(createFavoritesSql);
            db.execSQL(createPlaylistSql);
            db.execSQL(createPlaylistOfflineSql);
            db.execSQL(createPlaylistSongSql);
            db.execSQL(createPlaylistSongOfflineSql);
            db.execSQL(createRecentSql);
            db.execSQL(createRecentOffSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS download");
        db.execSQL("DROP TABLE IF EXISTS favorites");
        db.execSQL("DROP TABLE IF EXISTS playlist");
        db.execSQL("DROP TABLE IF EXISTS playlist_offline");
        db.execSQL("DROP TABLE IF EXISTS playlist_song");
        db.execSQL("DROP TABLE IF EXISTS playlist_song_offline");
        db.execSQL("DROP TABLE IF EXISTS recent");
        db.execSQL("DROP TABLE IF EXISTS recent_off");
        onCreate(db);
    }

}
