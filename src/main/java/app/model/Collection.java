/*
 * Pairs an id and a name with a list of string items; it has no Gson annotations and is filled
 * only through its constructor.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class Collection implements Serializable {

    private String id;
    private String name;
    private List<String> items;

    public Collection() {
    }

    /**
     * The list is stored as given, not copied, so the caller's later changes show through
     * getItems.
     */
    public Collection(String id, String name, List<String> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public List<String> getItems() {
        return items;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
