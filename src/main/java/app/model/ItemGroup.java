package app.model;

import java.util.ArrayList;

/**
 * An image folder: name is the folder path, description the folder name. Groups are equal when
 * their names are, so a list of groups finds a folder by its path.
 */
public class ItemGroup {

    private String name;
    private String description;
    private String coverPath;
    private final ArrayList<Item> items = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    // Sets the folder's cover image path
    public void addItem(String path) {
        this.coverPath = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemGroup)) {
            return false;
        }
        String other = ((ItemGroup) o).name;
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
