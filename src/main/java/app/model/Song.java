/*
 * Holds one track as Gson maps it from the server JSON: ids, title, album and singer names, file
 * URL, counts, duration, size and two image URLs, all as strings. Every setter returns this, so a
 * Song can be built in one chained expression. note is the only field without JSON annotations,
 * and getDisplayName builds a label from album and singer.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Song implements Serializable {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("album_id")
    private String albumId;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("album")
    private String album;
    @Expose
    @SerializedName("singer")
    private String singer;
    @Expose
    @SerializedName("file_url")
    private String fileUrl;
    /**
     * view and download are kept exactly as the JSON strings, with no parsing.
     */
    @Expose
    @SerializedName("view")
    private String view;
    @Expose
    @SerializedName("download")
    private String download;
    /**
     * Duration and size are likewise stored as the raw strings from the JSON.
     */
    @Expose
    @SerializedName("duration")
    private String duration;
    @Expose
    @SerializedName("size")
    private String size;
    @Expose
    @SerializedName("album_image")
    private String albumImage;
    @Expose
    @SerializedName("singer_image")
    private String singerImage;

    /**
     * Unlike the fields above it has no annotations, so no JSON key is declared for it; setNote
     * and getNote are its only accessors.
     */
    private String note;

    /**
     * Leaves every field null until Gson or the chained setters fill them.
     */
    public Song() {
    }

    public Song setAlbum(String album) {
        this.album = album;
        return this;
    }

    public String getAlbum() {
        return album;
    }

    public Song setAlbumId(String albumId) {
        this.albumId = albumId;
        return this;
    }

    public String getAlbumId() {
        return albumId;
    }

    public Song setAlbumImage(String albumImage) {
        this.albumImage = albumImage;
        return this;
    }

    public String getAlbumImage() {
        return albumImage;
    }

    public Song setDisclaimer(String disclaimer) {
        return this;
    }

    /**
     * Returns the same fixed text for every song, whatever setDisclaimer was given.
     */
    public String getDisclaimer() {
        return "Please kindly inform to our team if you see any sound / content belong to your right. Thanks";
    }

    public Song setDownload(String download) {
        this.download = download;
        return this;
    }

    public String getDownload() {
        return download;
    }

    public Song setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public String getDuration() {
        return duration;
    }

    public Song setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public Song setLegacySinger(String legacySinger) {
        return this;
    }

    public String getSinger() {
        return singer;
    }

    public Song setSinger(String singer) {
        this.singer = singer;
        return this;
    }

    public String getSingerImage() {
        return singerImage;
    }

    public Song setSingerImage(String singerImage) {
        this.singerImage = singerImage;
        return this;
    }

    public String getSize() {
        return size;
    }

    public Song setSize(String size) {
        this.size = size;
        return this;
    }

    /**
     * Joins album and singer with " - ", e.g. album "Greatest Hits" and singer "The Band" give
     * "Greatest Hits - The Band"; a null part prints as "null".
     */
    public String getDisplayName() {
        return getAlbum() + " - " + getSinger();
    }

    public Song setNote(String note) {
        this.note = note;
        return this;
    }

    public String getNote() {
        return note;
    }

    public Song setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Song setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
        return this;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public Song setView(String view) {
        this.view = view;
        return this;
    }

    public String getView() {
        return view;
    }
}
