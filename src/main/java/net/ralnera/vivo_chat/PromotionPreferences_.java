/*
 * Reads and writes the promotion settings in a private shared-preferences file, with one typed
 * field per key. Reads go through the outer getters, which fall back to 0, 0L or an empty string
 * for a key that was never written. Writes go through edit(), which returns an editor whose field
 * methods chain back to it. Changes are persisted only once that editor is applied.
 */
package net.ralnera.vivo_chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class PromotionPreferences_
    extends SharedPreferencesHelper
{


    public PromotionPreferences_(Context context) {
        // The file name is where values are stored, so renaming it makes
        // stored values unreadable.
        super(context.getSharedPreferences("PromotionPreferences", Context.MODE_PRIVATE));
    }

    /**
     * Creates a new editor over the same backing file on each call, so every call starts a
     * separate batch of changes.
     */
    public PromotionPreferencesEditor_ edit() {
        return new PromotionPreferencesEditor_(getSharedPreferences());
    }

    /**
     * Each key string here must equal the matching editor key below, or writes would go to one key
     * and reads would come from another.
     */
    public IntPrefField promotionId() {
        return intField("promotionId", 0);
    }

    public LongPrefField startDateTimestamp() {
        return longField("startDateTimestamp", 0L);
    }

    public LongPrefField endDateTimestamp() {
        return longField("endDateTimestamp", 0L);
    }

    public LongPrefField lastShowedDate() {
        return longField("lastShowedDate", 0L);
    }

    public StringPrefField promotionUrl() {
        // Unlike the numeric fields, an unset URL reads as an empty string rather than null.
        return stringField("promotionUrl", "");
    }

    public IntPrefField maxShowingTimes() {
        return intField("maxShowingTimes", 0);
    }

    public IntPrefField showedTimes() {
        return intField("showedTimes", 0);
    }

    public static final class PromotionPreferencesEditor_
        extends EditorHelper<PromotionPreferencesEditor_>
    {


        /**
         * Package-private, so callers can only get an editor through edit().
         */
        PromotionPreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        /**
         * Returns a field editor typed to this editor class, so a put can chain straight into the
         * next field.
         */
        public IntPrefEditorField<PromotionPreferencesEditor_> promotionId() {
            return intField("promotionId");
        }

        public LongPrefEditorField<PromotionPreferencesEditor_> startDateTimestamp() {
            return longField("startDateTimestamp");
        }

        public LongPrefEditorField<PromotionPreferencesEditor_> endDateTimestamp() {
            return longField("endDateTimestamp");
        }

        public LongPrefEditorField<PromotionPreferencesEditor_> lastShowedDate() {
            return longField("lastShowedDate");
        }

        public StringPrefEditorField<PromotionPreferencesEditor_> promotionUrl() {
            return stringField("promotionUrl");
        }

        public IntPrefEditorField<PromotionPreferencesEditor_> maxShowingTimes() {
            return intField("maxShowingTimes");
        }

        public IntPrefEditorField<PromotionPreferencesEditor_> showedTimes() {
            return intField("showedTimes");
        }

    }

}
