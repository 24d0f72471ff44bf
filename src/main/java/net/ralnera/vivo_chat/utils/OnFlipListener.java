/*
 * Callback told the position a flip started from.
 */
package net.ralnera.vivo_chat.utils;

public interface OnFlipListener {
    public void onFlip(int fromPosition);
}
