/*
 * Gives accounts and rooms one shared shape: a display name, a ROOM or USER tag and a numeric id.
 * The static converters turn lists of either model into lists of this type.
 */
package net.ralnera.vivo_chat.adapters.models;

import java.util.ArrayList;
import java.util.List;

import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.Room;

public class GeoObject {

    private String objectName;
    private int objectId;
    private GeoObjectType type;

    public enum GeoObjectType {ROOM, USER}

    /**
     * objectId is left at 0 with this constructor.
     */
    public GeoObject(String objectName, GeoObjectType type) {
        this.objectName = objectName;
        this.type = type;
    }

    public GeoObject(int objectId, String objectName, GeoObjectType type) {
        this(objectName, type);
        this.objectId = objectId;
    }

    public GeoObjectType getType() {
        return type;
    }

    public void setType(GeoObjectType type) {
        this.type = type;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    /**
     * Builds a new list in the same order as the input. Each USER entry takes the account's
     * userName and keeps objectId 0. An empty input gives an empty list.
     */
    public static List<GeoObject> convertAccountToGeoObject(List<Account> accounts) {
        List<GeoObject> geoObjectsList = new ArrayList<GeoObject>();
        for (Account account : accounts) {
            geoObjectsList.add(new GeoObject(account.userName, GeoObject.GeoObjectType.USER));
        }
        return geoObjectsList;
    }

    /**
     * idRoom is unboxed with intValue, so a room with a null idRoom throws NullPointerException.
     * The name comes from room.name.
     */
    public static List<GeoObject> convertRoomToGeoObject(List<Room> rooms) {
        List<GeoObject> geoObjectsList = new ArrayList<GeoObject>();
        for (Room room : rooms) {
            geoObjectsList.add(new GeoObject(room.idRoom.intValue(), room.name, GeoObject.GeoObjectType.ROOM));
        }
        return geoObjectsList;
    }

}
