/*
 * Kinds of server request that a QueryParams can be set to.
 */
package app.model;

public enum RequestType {
    LIST_MUSIC,
    SEARCH_MUSIC,
    ALBUM,
    SINGER,
    CATEGORY,
    SORT
}
