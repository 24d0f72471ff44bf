/*
 * Holds the custom messaging permission name in a nested permission class, mirroring Android's
 * Manifest layout.
 */
package net.ralnera.vivo_chat;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "net.ralnera.vivo_chat.gcm.permission.C2D_MESSAGE";
	}
}
