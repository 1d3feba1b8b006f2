/*
 * Models one node in a tree of guide menus: each category has an id, a colored title, an icon,
 * child categories, guide items and a link to its parent. The parent link is filled in only
 * through addSubCategory, which the guide manager relies on to build its Back button.
 */
package eu.fenvilix.mrlibcore.guide;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class GuideCategory {
    private final String id;
    private final String title;
    private final ItemStack icon;
    private final List<GuideCategory> subCategories = new ArrayList<>();
    private final List<GuideItem> items = new ArrayList<>();
    private GuideCategory parent;

    public GuideCategory(String id, String title, ItemStack icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getIcon() {
        return icon;
    }

    /**
     * Returns the backing list itself, so adding to it directly changes this category but leaves
     * the child's parent unset.
     */
    public List<GuideCategory> getSubCategories() {
        return subCategories;
    }

    public List<GuideItem> getItems() {
        return items;
    }

    public GuideCategory getParent() {
        return parent;
    }

    public void setParent(GuideCategory parent) {
        this.parent = parent;
    }

    public void addSubCategory(GuideCategory category) {
        // The parent is set before the add, and a category added under two parents keeps only the
        // last one as its parent.
        category.setParent(this);
        this.subCategories.add(category);
    }

    public void addItem(GuideItem item) {
        this.items.add(item);
    }
}
