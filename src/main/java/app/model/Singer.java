/*
 * Holds one singer as Gson maps it from the keys id, name, image and total_albums; only id, image
 * and name can be read.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Singer implements Serializable {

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
     * Filled by Gson but private and without a getter, so nothing outside this class can read it.
     */
    @Expose
    @SerializedName("total_albums")
    private String totalAlbums;

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
