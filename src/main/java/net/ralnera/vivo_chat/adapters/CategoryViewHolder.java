/*
 * Holds a category tile's views and fills them with the name, an icon found by a drawable name
 * derived from the category name, and an active-session count shortened to thousands when large.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Normalizer;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.models.Category;

public class CategoryViewHolder extends RecyclerView.ViewHolder {
    private final Resources resources;

    private final TextView categoryName;
    private final ImageView categoryImage;
    private final TextView categoryUserCountText;
    private final TextView categoryUserCount;

    public CategoryViewHolder(View itemView, Resources resources) {
        super(itemView);

        this.resources = resources;

        this.categoryName = (TextView) itemView.findViewById(R.id.categoryName);
        this.categoryImage = (ImageView) itemView.findViewById(R.id.categoryImage);
        this.categoryUserCountText = (TextView) itemView.findViewById(R.id.categoryUserCountText);
        this.categoryUserCount = (TextView) itemView.findViewById(R.id.categoryUserCount);
    }

    public void bind(Category category) {
        this.categoryName.setText(category.name);

        // Example: "Música Pop" lowercases to "música pop", then spaces become underscores to give
        // "música_pop".
        String fileFriendlyName = category.name.toLowerCase().replace(' ', '_');
        // NFD splits "ú" into "u" plus a combining accent, which the non-ASCII filter removes, so
        // the lookup below asks for "ic_cat_musica_pop".
        String strippedFileFriendlyName = Normalizer.normalize(fileFriendlyName, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]","");
        int drawableResourceId = itemView.getContext().getResources().getIdentifier("ic_cat_" + strippedFileFriendlyName, "drawable", itemView.getContext().getPackageName());

        // getIdentifier returns 0 when no such drawable exists, so any name without a matching
        // icon gets the default icon.
        if (drawableResourceId > 0) {
            this.categoryImage.setImageResource(drawableResourceId);
        } else {
            this.categoryImage.setImageResource(R.drawable.ic_cat_padrao);
        }

        if (category.activeSessionsCount==null) {
            this.categoryUserCount.setVisibility(View.GONE);
            this.categoryUserCountText.setVisibility(View.GONE);
        } else {
            int count = category.activeSessionsCount;
            // The plural form is chosen from the full count, not from the shortened thousands
            // figure.
            String countText = resources.getQuantityString(R.plurals.people, category.activeSessionsCount);

            // Counts above 999 show whole thousands with "mil " before the plural text: 2500
            // displays "2", while 999 displays "999".
            boolean showThousandsInCount = count > 999;

            if (showThousandsInCount) {
                this.categoryUserCount.setText(String.valueOf(count / 1000));
                this.categoryUserCountText.setText("mil " + countText);
            } else {
                this.categoryUserCount.setText(String.valueOf(count));
                this.categoryUserCountText.setText(countText);
            }
        }
    }
}
