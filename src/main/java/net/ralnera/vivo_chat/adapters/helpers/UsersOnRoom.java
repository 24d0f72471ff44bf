/*
 * Holds one shared, process-wide list of the accounts currently in a room, kept in static state.
 * Every method reads or replaces the same static field. CopyOnWriteArrayList lets threads iterate
 * a snapshot while others add or remove entries.
 */
package net.ralnera.vivo_chat.adapters.helpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ralnera.vivo_chat.models.Account;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class UsersOnRoom {

    private static CopyOnWriteArrayList<Account> usersInRoom = new CopyOnWriteArrayList<Account>();

    /**
     * Callers that kept the old list keep seeing the old contents.
     */
    public static void createInstance() {
        usersInRoom = new CopyOnWriteArrayList<Account>();
    }

    public static void addUsersOnList(List<Account> users){
        usersInRoom.addAll(users);
    }

    /**
     * The 25-entry check applies to single adds only. addUsersOnList appends without it.
     */
    public static void addUserOnList(Account user){
        if(usersInRoom.size() < 25)
            usersInRoom.add(user);
    }

    public static void removeUser(Account user){
        usersInRoom.remove(user);
    }

    public static void removeAll(){
        usersInRoom.clear();
    }

    /**
     * Returns the live shared list, not a copy, so changes made through it affect every reader.
     */
    public static CopyOnWriteArrayList<Account> getUsersInRoom() {
        return usersInRoom;
    }

    public static void setUsersInRoom(CopyOnWriteArrayList<Account> usersInRoom) {
        UsersOnRoom.usersInRoom = usersInRoom;
    }

}
