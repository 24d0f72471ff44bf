/*
 * Typed ArrayList of Domain elements that adds no members of its own.
 */
package net.ralnera.vivo_chat.clients.java.util;

import java.util.ArrayList;

import net.ralnera.vivo_chat.models.Domain;

public class List_Domain extends ArrayList<Domain> {

}
