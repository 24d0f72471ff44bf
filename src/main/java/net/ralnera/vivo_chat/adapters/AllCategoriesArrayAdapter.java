/*
 * Renders each category as a list row with its name and a pluralized count of active sessions. A
 * row layout is inflated only when the list has no view to reuse; otherwise the recycled row's
 * text views are simply rewritten.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.models.Category;

public class AllCategoriesArrayAdapter extends ArrayAdapter<Category> {

    public AllCategoriesArrayAdapter(Context context, List<Category> categories) {
        super(context, R.layout.list_item_all_categories, categories);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Category category = getItem(position);
        // A recycled row already contains the two text views looked up below, so inflation is
        // needed only for brand-new rows.
        if (convertView == null) {
            convertView = getInflatedLayout(R.layout.list_item_all_categories, parent);
        }

        TextView categoryNameView = (TextView) convertView.findViewById(R.id.categoryName);
        TextView categoryUsersCountView = (TextView) convertView.findViewById(R.id.categoryUsersCount);
        categoryNameView.setText(category.name);

        // An absent count sets empty text rather than leaving a reused row's old count visible.
        // For a count of 3, the plural form is chosen for 3 and also formatted with 3.
        String categoryUserCount = "";
        if (category.activeSessionsCount != null)
            categoryUserCount = getContext().getResources()
                    .getQuantityString(R.plurals.numberOfPeoples, category.activeSessionsCount, category.activeSessionsCount);
        categoryUsersCountView.setText(categoryUserCount);

        return convertView;
    }

    private View getInflatedLayout(int layoutResourceId, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        // Passing false keeps the row unattached; the list attaches it itself, and parent only
        // supplies the layout params.
        return inflater.inflate(layoutResourceId, parent, false);
    }
}
