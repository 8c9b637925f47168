/*
 * Holds one album as Gson maps it from the keys id, name, image and total_musics, each kept as a
 * string. The filled constructor builds one in code, and the empty one leaves every field null
 * until Gson sets it.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Album implements Serializable {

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
     * The count is stored as the JSON string, e.g. "12", so callers must parse it before doing
     * arithmetic.
     */
    @Expose
    @SerializedName("total_musics")
    private String totalMusics;

    public Album() {
    }

    public Album(String id, String name, String image, String totalMusics) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.totalMusics = totalMusics;
    }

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
