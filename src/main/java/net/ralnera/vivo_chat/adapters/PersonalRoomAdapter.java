/*
 * Shows rooms in a ListView, one row per room, with a different icon for rooms owned by the given
 * account id, plus the room name and its active session count. Each getView call inflates a fresh
 * row.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.models.Room;

public class PersonalRoomAdapter extends ArrayAdapter<Room> {

    public List<Room> roomsList;
    /**
     * Compared with each room's idAccountOwner to choose between the owner icon and the regular
     * icon.
     */
    private int idAccountOwner;

    private static final int OTHERS_ROOM_LAYOUT_VIEW_TYPE = 2;
    private static final int MY_ROOM_LAYOUT_VIEW_TYPE = 1;
    private static final int NO_ROOM_ID = -1;

    public PersonalRoomAdapter(Context context, int idAccountOwner) {

        super(context, R.layout.list_item_personal_room_itemview);
        this.idAccountOwner = idAccountOwner;
    }

    /**
     * Keeps the passed list in roomsList and appends its rooms to the adapter's own items, so
     * repeated calls add rooms rather than replace them.
     */
    public void addRooms(List<Room> rooms) {

        roomsList = rooms;
        super.addAll(rooms);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Room room = getItem(position);


        // convertView is ignored; every call inflates a new row.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_personal_room_itemview, parent, false);
        ImageView imgView = (ImageView)view.findViewById(R.id.personal_room_image);
        TextView tvRoomName = (TextView)view.findViewById(R.id.personal_room_name);
        TextView tvRoomCount = (TextView)view.findViewById(R.id.personal_room_session_count);

        if(room.idAccountOwner == idAccountOwner)
            imgView.setImageResource(R.drawable.minha_salapessoal);
        else
            imgView.setImageResource(R.drawable.salapessoal);

        tvRoomName.setText(room.name);

        // Only a count of exactly 1 uses the singular word; 0 or 2, for example, take the plural.
        if(room.activeSessionsCount == 1)
            tvRoomCount.setText(room.activeSessionsCount + "pessoa");
        else
            tvRoomCount.setText(room.activeSessionsCount + "pessoas");
        return view;

    }
}
