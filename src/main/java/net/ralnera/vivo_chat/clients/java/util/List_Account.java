/*
 * Typed ArrayList of Account elements that adds no members of its own.
 */
package net.ralnera.vivo_chat.clients.java.util;

import java.util.ArrayList;

import net.ralnera.vivo_chat.models.Account;

public class List_Account extends ArrayList<Account> {

}
