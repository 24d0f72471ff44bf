/*
 * Typed ArrayList of Profile elements that adds no members of its own.
 */
package net.ralnera.vivo_chat.clients.java.util;

import java.util.ArrayList;

import net.ralnera.vivo_chat.models.Profile;

public class List_Profile extends ArrayList<Profile> {
}
