package net.ralnera.vivo_chat.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import net.ralnera.vivo_chat.R;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Category colours and theme attributes. Categories take their theme by position, in turn, and a
 * category cell is painted with the primary colour of its theme, so the rooms of a category open
 * in the colour of its cell.
 */
@EBean
public class ThemeHelper {

    private static final int[] CATEGORY_THEMES = {
            R.style.BlueCategoryTheme,
            R.style.PurpleCategoryTheme,
            R.style.OrangeCategoryTheme,
            R.style.GreenCategoryTheme
    };

    @RootContext
    Context context;

    public int getThemeIdForCategoryAtPosition(int position) {
        return CATEGORY_THEMES[position % CATEGORY_THEMES.length];
    }

    public int getColorForCategoryAtPosition(int position) {
        TypedArray typedArray = context.obtainStyledAttributes(getThemeIdForCategoryAtPosition(position), new int[] { R.attr.colorPrimary });
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    /**
     * Resolves a drawable attribute in the theme of the context this helper was made for.
     */
    public Drawable getDrawableByAttr(int attrId) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[] { attrId });
        Drawable drawable = typedArray.getDrawable(0);
        typedArray.recycle();
        return drawable;
    }

    public int getColorByAttr(int attrId) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[] { attrId });
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }
}
