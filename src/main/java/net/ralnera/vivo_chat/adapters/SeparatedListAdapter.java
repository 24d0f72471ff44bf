package net.ralnera.vivo_chat.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ralnera.vivo_chat.R;

/**
 * Joins several adapters into one list, each section preceded by a header row holding its title.
 * Position 0 is the first header and a section's rows follow its header, so with sections of 2
 * and 3 rows the positions are: header, 2 rows, header, 3 rows. Header rows cannot be clicked.
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private final LayoutInflater inflater;

    /**
     * Sections in the order their headers were first added.
     */
    private final Map<String, Adapter> sections = new LinkedHashMap<>();

    /**
     * A change inside any section changes the positions of this whole list, so it is passed on
     * to the list showing it.
     */
    private final DataSetObserver sectionObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public SeparatedListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Adding a header that is already there replaces that section's adapter in place, so
     * rebuilding the sections does not list them twice.
     */
    public void addSection(String header, Adapter adapter) {
        Adapter previous = sections.put(header, adapter);
        if (previous != null) {
            previous.unregisterDataSetObserver(sectionObserver);
        }
        adapter.registerDataSetObserver(sectionObserver);
        notifyDataSetChanged();
    }

    /**
     * Returns the header's title for a header row, otherwise the section's own item.
     */
    @Override
    public Object getItem(int position) {
        for (Map.Entry<String, Adapter> section : sections.entrySet()) {
            int size = section.getValue().getCount() + 1;

            if (position == 0) return section.getKey();
            if (position < size) return section.getValue().getItem(position - 1);

            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * One type for the headers plus every type of every section.
     */
    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * A section's types are shifted past the header type and the types of the sections before
     * it, so no two sections share a type.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : sections.values()) {
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) {
                int sectionType = adapter.getItemViewType(position - 1);
                return sectionType == IGNORE_ITEM_VIEW_TYPE ? IGNORE_ITEM_VIEW_TYPE : type + sectionType;
            }

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Map.Entry<String, Adapter> section : sections.entrySet()) {
            int size = section.getValue().getCount() + 1;

            if (position == 0) {
                TextView headerView = (TextView) convertView;
                if (headerView == null) {
                    headerView = (TextView) inflater.inflate(R.layout.list_header, parent, false);
                }
                headerView.setText(section.getKey());
                return headerView;
            }
            if (position < size) return section.getValue().getView(position - 1, convertView, parent);

            position -= size;
        }
        return null;
    }
}
