/*
 * Typed ArrayList of Package elements that adds no members of its own.
 */
package net.ralnera.vivo_chat.clients.java.util;

import java.util.ArrayList;

import net.ralnera.vivo_chat.models.Package;

public class List_Package extends ArrayList<Package> {

}
