package net.ralnera.vivo_chat.fragments.dialogFragments;

import java.io.Serializable;

/**
 * One row of a user context menu: an action id (R.id.menu_item_*), its icon and its text.
 * Serializable because the items travel in a Bundle and as an intent extra.
 */
public class ContextMenuWithIconsItems implements Serializable {

    private final int id;
    private final int iconResId;
    private final String text;

    public ContextMenuWithIconsItems(int id, int iconResId, String text) {
        this.id = id;
        this.iconResId = iconResId;
        this.text = text;
    }

    /**
     * The action id passed back to ContextMenuFragmentListener when the row is chosen.
     */
    public int getId() {
        return id;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getText() {
        return text;
    }
}
