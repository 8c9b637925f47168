/*
 * Carries the settings for one server request (type, query, page, and optional name, image and
 * count), built through setters that return this, so calls chain as
 * setType(...).setPage(1).setQuery(q).
 */
package app.model;

import java.io.Serializable;

public class QueryParams implements Serializable {
    private String query, name, image;
    private int page;
    private RequestType type;
    private String totalMusics;

    public QueryParams setPage(int page) {
        this.page = page;
        return this;
    }

    public QueryParams setType(RequestType type) {
        this.type = type;
        return this;
    }

    public QueryParams setImage(String image) {
        this.image = image;
        return this;
    }

    public String getImage() {
        // An empty image reads as null, so "" and an unset image look the same to callers.
        if (this.image != null && this.image.isEmpty()) return null;
        return image;
    }

    public QueryParams setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public int getPage() {
        // An unset page of 0 reads as 1, so a new object asks for the first page; setPage(0) also
        // reads back as 1.
        return page == 0 ? 1 : page;
    }

    public QueryParams setQuery(String query) {
        this.query = query;
        return this;
    }

    public QueryParams setTotalMusics(String totalMusics) {
        this.totalMusics = totalMusics;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public String getTotalMusics() {
        return totalMusics;
    }

    public RequestType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Built from the getters, so a page of 0 prints as 1 and an empty image as null.
        return "Parameters(query=" + this.getQuery() + ", page=" + this.getPage() + ", name=" + this.getName() + ", image=" + this.getImage() + ", type=" + this.getType() + ", totalMusics=" + this.getTotalMusics() + ")";
    }
}
