/*
 * Row view for a room in a list; its public title, user-count and people-here text views are
 * filled from room_itemview once AndroidAnnotations inflates it.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.room_itemview)
public class RoomView extends RelativeLayout {

    @ViewById(R.id.title)
    public TextView title;

    @ViewById(R.id.userCount)
    public TextView userCount;

    @ViewById(R.id.people_here)
    public TextView userCountNotice;

    public RoomView(Context context) {
        super(context);
    }

}
