/*
 * Callback that a host implements to receive the position of a selected drawer item.
 */
package net.ralnera.vivo_chat.fragments;

public interface NavigationDrawerCallbacks {

    void onNavigationDrawerItemSelected(int position);

}
