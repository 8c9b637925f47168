package app.model;

import java.io.Serializable;

/**
 * Plain value holder; it is never filled by Gson.
 */
public class Tab implements Serializable {
    private String id;
    private String label;
    private int position;

    public Tab(String id, String label, int position) {
        this.id = id;
        this.label = label;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public String getId() {
        return id;
    }

    /**
     * Any id that is non-numeric or null becomes 0, so 0 cannot be told apart from a real zero id.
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
