/*
 * Base class for chat message rows. Subclasses implement bind and use the helpers here. The
 * constructor caches a theme helper and the framework's black and white colours. Background
 * setters keep a view's padding when they swap its drawable. buildNoticeText puts together a
 * styled notice line from the nested span helpers italic, boldAndItalic and color, which all build
 * their text through apply.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.utils.ThemeHelper;
import net.ralnera.vivo_chat.utils.ThemeHelper_;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public abstract class RoomMessageView extends LinearLayout {

    private ThemeHelper themeHelper;
    /**
     * Resolved once at construction and shared with subclasses.
     */
    final int blackColor;
    final int whiteColor;

    public RoomMessageView(Context context) {
        super(context);
        themeHelper = ThemeHelper_.getInstance_(context);
        blackColor = getResources().getColor(android.R.color.black);
        whiteColor = getResources().getColor(android.R.color.white);
    }

    /**
     * Each row type fills its views from the given message here.
     */
    abstract public void bind(RoomMessageModel message);

    /**
     * Loads the drawable from resources; from API 16 it goes through the helper that keeps
     * padding, and older versions use setBackgroundDrawable.
     */
    void setBackgroundSafely(View view, int resId) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), resId, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundAttrSafelyApi16(view, drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Same as setBackgroundSafely, but the drawable is looked up by theme attribute through the
     * theme helper.
     */
    void setBackgroundAttrSafely(View view, int attrId) {
        Drawable drawable = themeHelper.getDrawableByAttr(attrId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundAttrSafelyApi16(view, drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void setBackgroundAttrSafelyApi16(View view, Drawable drawable) {
        // Setting a background can replace the view's padding with the drawable's own padding,
        // such as a nine-patch's, so the four values are saved first and restored after.
        int bottom = view.getPaddingBottom();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int left = view.getPaddingLeft();
        view.setBackground(drawable);
        view.setPadding(left, top, right, bottom);
    }

    void setThemeTextColor(TextView textView, int attrId) {
        int color = themeHelper.getColorByAttr(attrId);
        textView.setTextColor(color);
    }

    /**
     * Example: source "userA", a notice resource, destination "userB" and false for theme colours
     * give bold-italic black "userA", italic dark-gray notice text, bold-italic black "userB" and
     * an italic dark-gray ":". No spaces are added, so the notice string must carry its own
     * spacing.
     */
    CharSequence buildNoticeText(String sourceUsername, int noticeTextResId, String destinationUsername, boolean useThemeColors) {
        int primaryColor = Color.DKGRAY;
        int primaryDarkColor = Color.BLACK;
        if (useThemeColors) {
            primaryColor = themeHelper.getColorByAttr(R.attr.colorPrimary);
            primaryDarkColor = themeHelper.getColorByAttr(R.attr.colorPrimaryDark);
        }
        CharSequence result = TextUtils.concat(
                boldAndItalic(color(primaryDarkColor, sourceUsername)),
                italic(color(primaryColor, getResources().getString(noticeTextResId))));
        // A null destination leaves that part out, so the colon follows the notice text directly.
        if (destinationUsername != null) {
            result = TextUtils.concat(
                    result,
                    boldAndItalic(color(primaryDarkColor, destinationUsername)));
        }
        return TextUtils.concat(result, italic(color(primaryColor, ":")));
    }

    CharSequence italic(CharSequence... content) {
        // Loads the italic typeface from the app's assets each time it is called and spans it over
        // the joined content.
        return apply(content, new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/ROBOTO-ITALIC.TTF")));
    }

    CharSequence boldAndItalic(CharSequence... content) {
        return apply(content, new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/ROBOTO-BOLDITALIC.TTF")));
    }

    CharSequence color(int color, CharSequence... content) {
        return apply(content, new ForegroundColorSpan(color));
    }

    /**
     * Each tag is first placed as a zero-width mark at the start and then stretched over the whole
     * appended text. Nested calls such as italic(color(...)) therefore stack their spans over the
     * same characters.
     */
    private static CharSequence apply(CharSequence[] content, Object... tags) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        openTags(text, tags);
        for (CharSequence item : content) {
            text.append(item);
        }
        closeTags(text, tags);
        return text;
    }

    private static void openTags(Spannable text, Object[] tags) {
        for (Object tag : tags) {
            text.setSpan(tag, 0, 0, Spannable.SPAN_MARK_MARK);
        }
    }

    private static void closeTags(Spannable text, Object[] tags) {
        int len = text.length();
        for (Object tag : tags) {
            // Empty content gets no span at all, rather than a zero-length span left behind.
            if (len > 0) {
                text.setSpan(tag, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                text.removeSpan(tag);
            }
        }
    }

}
