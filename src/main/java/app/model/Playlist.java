/*
 * Gson fills an instance from the keys id, name, display_name, description, image and
 * total_musics; with no setters or constructor, deserialization is its only source of values.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped; only id, image, name and count have getters, so displayName and description are
 * never read.
 */
public class Playlist implements Serializable {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("display_name")
    private String displayName;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("image")
    private String image;
    /**
     * The count arrives as a string, e.g. "25", and getTotalMusics returns it unparsed.
     */
    @Expose
    @SerializedName("total_musics")
    private String totalMusics;

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getTotalMusics() {
        return totalMusics;
    }
}
