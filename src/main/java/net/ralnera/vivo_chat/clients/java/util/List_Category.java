/*
 * Typed ArrayList of Category elements that adds no members of its own.
 */
package net.ralnera.vivo_chat.clients.java.util;

import java.util.ArrayList;

import net.ralnera.vivo_chat.models.Category;

public class List_Category extends ArrayList<Category> {
}
