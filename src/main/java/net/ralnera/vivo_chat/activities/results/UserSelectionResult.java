/*
 * Serializable pair of a chosen account and the action to apply to it, so both travel together as
 * one result value.
 */
package net.ralnera.vivo_chat.activities.results;

import java.io.Serializable;

import net.ralnera.vivo_chat.models.Account;

public class UserSelectionResult implements Serializable {
    public Account account;
    public ActionCode actionCode;

    public enum ActionCode {
        BlockUser,
        UnBlockUser,
        FlagUser,
        PublicToUser,
        PrivateToUser,
        PublicToRoom,
        BanishUserFromRoom
    }
}
