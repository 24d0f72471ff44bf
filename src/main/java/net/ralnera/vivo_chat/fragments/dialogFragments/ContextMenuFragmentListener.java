/*
 * Callback receiving a context menu choice and the originating row position.
 */
package net.ralnera.vivo_chat.fragments.dialogFragments;

public interface ContextMenuFragmentListener  {
    public boolean onContextMenuFragmentItemSelected(int selectedItemPosition, int itemId);
}
