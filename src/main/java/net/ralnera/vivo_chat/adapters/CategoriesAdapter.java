/*
 * Feeds a staggered grid of category tiles followed by one extra button cell. Positions below
 * categories.size() are type 0 and get a CategoryViewHolder; the one position after them is type 1
 * with a plain holder. onBindViewHolder sets span, margins, height and background colour purely
 * from the position, so tiles repeat a pattern of one full-width tile then two half-width tiles.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.models.Category;
import net.ralnera.vivo_chat.utils.ThemeHelper;
import net.ralnera.vivo_chat.utils.ThemeHelper_;

import org.lucasr.twowayview.widget.StaggeredGridLayoutManager;

public class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Category> categories;

    ThemeHelper themeHelper;

    public CategoriesAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
        this.themeHelper = ThemeHelper_.getInstance_(context);
    }

    @Override
    public int getItemViewType(int position) {
        // With 4 categories, positions 0 to 3 are tiles and position 4 is the button.
        return position < categories.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 1) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.list_all_categories_button, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass wraps the button, which needs
            // no binding.
            holder = new RecyclerView.ViewHolder(view) {};
        } else {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.category_item_view, parent, false);

            holder = new CategoryViewHolder(view, context.getResources());
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast requires the RecyclerView to use the twowayview StaggeredGridLayoutManager; any
        // other layout manager's params would fail here.
        StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if (position >= categories.size()) {
            // The button takes a span of 2, as wide as a full-width tile.
            lp.span = 2;
            lp.height = context.getResources().getDimensionPixelSize(R.dimen.show_all_category_cell_height);
            holder.itemView.setLayoutParams(lp);
        } else {
            int fullMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
            int halfMargin = fullMargin / 2;
            // Position 0 of every three spans 2 with full margins; positions 1 and 2 share a row
            // with half margins on their facing edges. With a 16 px margin, position 4 (4 % 3 = 1)
            // gets left 16, right 8, and position 5 gets left 8, right 16.
            switch (position % 3) {
                case 0:
                    lp.span = 2;
                    lp.rightMargin = fullMargin;
                    lp.leftMargin = fullMargin;
                    break;
                case 1:
                    lp.span = 1;
                    lp.leftMargin = fullMargin;
                    lp.rightMargin = halfMargin;
                    break;
                case 2:
                    lp.span = 1;
                    lp.leftMargin = halfMargin;
                    lp.rightMargin = fullMargin;
                    break;
            }
            lp.height = context.getResources().getDimensionPixelSize(R.dimen.category_cell_height);
            holder.itemView.setLayoutParams(lp);

            // The colour depends on position, not on which category sits there.
            holder.itemView.setBackgroundColor(themeHelper.getColorForCategoryAtPosition(position));
            CategoryViewHolder vh = (CategoryViewHolder) holder;
            vh.bind(categories.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // One more than the categories for the trailing button, so an empty list still shows the
        // button.
        return categories.size() + 1;
    }
}
