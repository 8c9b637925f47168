/*
 * Gson fills an instance from the keys id, name, image and total_musics; with no setters or
 * constructor, deserialization is the only way its fields get values.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped; the id is the artist id that SongDetailActivity asks the server for.
 */
public class Category implements Serializable {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("image")
    private String image;
    /**
     * The count is kept as the raw JSON string.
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
