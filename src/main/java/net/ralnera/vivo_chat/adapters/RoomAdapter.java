/*
 * Shows rooms in a RecyclerView as RoomView cards, each three quarters of the list's width and its
 * full height. A card shows the room name, its active session count and a plural-aware notice. A
 * tap on a card hands its room to the RoomAdapterListener.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.views.RoomView;
import net.ralnera.vivo_chat.adapters.views.RoomView_;
import net.ralnera.vivo_chat.models.Room;

public class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.RoomViewHolder> {

    /**
     * Receives the room whose card was tapped.
     */
    public interface RoomAdapterListener {
        void userSelectedRoom(Room room);
    }

    private List<Room> rooms;
    private Resources resources;
    private RoomAdapterListener listener;

    public RoomAdapter(List<Room> rooms, Resources resources)
    {
        this.rooms = rooms;
        this.resources = resources;
    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RoomView view = RoomView_.build(parent.getContext());

        // The size comes from the parent when the holder is created. For example, a list 1080
        // pixels wide gives cards 810 pixels wide, and the card height matches the parent's.
        int itemViewWidth = (int) (parent.getWidth() * 0.75);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(itemViewWidth, parent.getHeight());

        view.setLayoutParams(lp);

        return new RoomViewHolder(view, resources);
    }

    @Override
    public void onBindViewHolder(RoomViewHolder holder, int position) {
        // Passes the listener held at this moment, so a listener set later reaches a card only
        // when that card is bound again.
        holder.bind(rooms.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    public void setListener(RoomAdapterListener listener) {
        this.listener = listener;
    }

    public class RoomViewHolder extends RecyclerView.ViewHolder {

        private RoomView roomView;
        private Resources resources;

        public RoomViewHolder(RoomView itemView, Resources resources) {
            super(itemView);
            this.roomView = itemView;
            this.resources = resources;
        }

        public void bind(final Room room, final RoomAdapterListener listener) {
            roomView.title.setText(room.name);
            // Appending to an empty string turns the count into text, so setText is given a string
            // rather than a number.
            roomView.userCount.setText(room.getActiveSessionsCount() + "");
            // getQuantityString picks the plural form for the count, such as one form for 1 and
            // another for 5, following the device locale's rules.
            String notice = resources.getQuantityString(R.plurals.people_here, room.getActiveSessionsCount());
            roomView.userCountNotice.setText(notice);

            roomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.userSelectedRoom(room);
                }
            });
        }
    }
}
