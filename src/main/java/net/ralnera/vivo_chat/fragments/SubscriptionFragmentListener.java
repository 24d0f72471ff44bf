/*
 * Callbacks that the subscription screen's host activity must implement.
 */
package net.ralnera.vivo_chat.fragments;

public interface SubscriptionFragmentListener {
    void userDidSubscribeSuccessful();

    void userClickCancelButton();
}
