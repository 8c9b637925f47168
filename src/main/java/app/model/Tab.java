/*
 * Describes one tab by a string id, a label and an int icon, fixed once built.
 */
package app.model;

import java.io.Serializable;

public class Tab implements Serializable {
    private String id;
    private String label;
    private int icon;

    public Tab(String id, String label, int icon) {
        this.id = id;
        this.label = label;
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    /**
     * Parses the id as an int and falls back to 0 on any failure, e.g. "3" gives 3, while "home"
     * or a null id gives 0.
     */
    public int getIdInt() {
        try {
            return Integer.parseInt(getId());
        } catch (Exception e) {
            return 0;
        }
    }

    public String getLabel() {
        return label;
    }
}
