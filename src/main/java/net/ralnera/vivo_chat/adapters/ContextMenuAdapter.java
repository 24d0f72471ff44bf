/*
 * Fills each row of a user context menu with the icon and text of the item at its position. The
 * row layout is inflated only when the list offers no row to reuse.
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
import net.ralnera.vivo_chat.fragments.dialogFragments.ContextMenuWithIconsItems;

/**
 * Rows of a user context menu, each an icon followed by its text.
 */
public class ContextMenuAdapter extends ArrayAdapter<ContextMenuWithIconsItems> {

    public ContextMenuAdapter(Context context, List<ContextMenuWithIconsItems> items) {
        super(context, R.layout.list_item_context_menu, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row already has the layout, so only its icon and text are set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_context_menu, parent, false);
        }

        ContextMenuWithIconsItems item = getItem(position);

        ImageView iconView = (ImageView) convertView.findViewById(R.id.context_menu_item_icon);
        // Both views are set on every call, so a reused row never keeps the previous item's icon
        // or text.
        iconView.setImageResource(item.getIconResId());

        TextView textView = (TextView) convertView.findViewById(R.id.context_menu_item_text);
        textView.setText(item.getText());

        return convertView;
    }
}
