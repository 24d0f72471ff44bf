/*
 * Supplies one image cell for each constant of AvatarEnum, in declaration order, copied into a
 * list at construction. A position is both the index into that list and the item id.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.models.AvatarEnum;

public class AvatarAdapter extends BaseAdapter {

    private Context context;
    private List<AvatarEnum> avatarEnumList;

    public AvatarAdapter(Context context){
        avatarEnumList = new ArrayList<>();

        for (AvatarEnum avatarEnum : AvatarEnum.values()){
            avatarEnumList.add(avatarEnum);
        }

        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if(convertView == null){
            // With a null root, the item layout's own root layout attributes are not applied by
            // any parent.
            convertView= inflater.inflate(R.layout.list_item_avatar, null);
        }

        ImageView img = (ImageView)convertView.findViewById(R.id.item_avatar);
        // FIT_XY stretches the drawable to fill the cell, ignoring its aspect ratio.
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        img.setImageResource(avatarEnumList.get(position).getAvatarId());

        return convertView;
    }
    @Override
    public int getCount() {
        return avatarEnumList.size();
    }
    @Override
    public Object getItem(int position) {
        return avatarEnumList.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
}
