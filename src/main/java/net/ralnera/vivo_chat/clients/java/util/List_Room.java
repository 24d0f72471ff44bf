/*
 * Typed ArrayList of Room elements that adds no members of its own.
 */
package net.ralnera.vivo_chat.clients.java.util;

import java.util.ArrayList;

import net.ralnera.vivo_chat.models.Room;

public class List_Room extends ArrayList<Room> {

}
