/**
 * The app's TLS runs on the JVM's own provider: Robolectric's Conscrypt can't hold the JDK's
 * curve parameters.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package net.ralnera.vivo_chat;

import org.robolectric.annotation.ConscryptMode;
