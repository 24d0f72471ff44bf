package net.ralnera.vivo_chat;

import android.graphics.drawable.Drawable;

/**
 * One row of the navigation drawer: its text and its leading icon.
 */
public class NavigationItem {

    private final String text;
    private final Drawable drawable;

    public NavigationItem(String text, Drawable drawable) {
        this.text = text;
        this.drawable = drawable;
    }

    public String getText() {
        return text;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
