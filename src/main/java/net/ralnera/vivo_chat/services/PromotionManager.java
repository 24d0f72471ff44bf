/*
 * Decides, off the main thread, whether to open the current promotion's web page. It opens at most
 * once per calendar day and stops at the promotion's show limit. Each check fetches the promotion
 * from the REST client and falls back to the copy cached in preferences when the fetch fails or
 * returns null. It saves a fetched promotion whose id differs from the cached one, which resets
 * the show counter. The show count and last-shown day live in preferences and carry over between
 * checks; synchronized keeps concurrent checks on the same instance from interleaving those reads
 * and writes.
 */
package net.ralnera.vivo_chat.services;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import net.ralnera.vivo_chat.PromotionPreferences_;
import net.ralnera.vivo_chat.activities.WebViewActivity_;
import net.ralnera.vivo_chat.clients.PromotionClient;
import net.ralnera.vivo_chat.clients.models.Promotion;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class PromotionManager {

    private static final String TAG = PromotionManager.class.getSimpleName();

    @RootContext
    Context context;

    @RestService
    PromotionClient promotionClient;

    @Pref
    PromotionPreferences_ preferences;

    /**
     * Returns today's local midnight. A check at 15:42 gives today at 00:00:00.000, which is also
     * the value stored as lastShowedDate.
     */
    private Date getTodayDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    private synchronized void checkPromotionSafely() {
        Promotion promo = null;
        Promotion cachedPromo = getPromotionFromPreferences();

        try {
            // Any exception from the fetch is logged and treated the same as having no new
            // promotion.
            promo = promotionClient.getPromotion();
        } catch (Exception e) {
            Log.e(TAG, "Unable to fetch promotion", e);
        }

        // Ids alone decide whether to save. A fetched promotion with the cached id is used for
        // this check with its fresh fields but is not re-saved, so its show count keeps running.
        if (promo == null) {
            // fallback to the cached one if the new one cannot be fetched
            // it is possible to have no promotion
            promo = cachedPromo;
        } else if (cachedPromo == null || promo.promotionId != cachedPromo.promotionId) {
            // save new promotion
            savePromotion(promo);
        }

        // The date checks below are strict. A promotion whose startDate is exactly today's
        // midnight fails today.after(startDate) and first shows the next day.
        Date today = getTodayDate();
        Date lastShowed = null;

        // A missing date means the promotion was never shown, which the condition below treats as
        // eligible.
        if (preferences.lastShowedDate().exists()) {
            lastShowed = new Date(preferences.lastShowedDate().get());
        }

        int showedTimes = preferences.showedTimes().get();

        // if a promo exists, 
        //   it has not reached its max showing times
        // AND 
        //   has not been showed at all
        //   OR hasn't been showed today
        // AND
        //   starts before today
        //   AND ends after today
        if (promo != null &&
                showedTimes < promo.maxShowingTimes &&
                (lastShowed == null || lastShowed.before(today)) &&
                today.after(promo.startDate) && today.before(promo.endDate)) {

            // Counter and date are saved before the page opens. With maxShowingTimes 3, the page
            // shows on three separate days; on the fourth day showedTimes is 3, which is not below
            // 3, so nothing opens.
            showedTimes++;

            preferences.showedTimes().put(showedTimes);
            preferences.lastShowedDate().put(today.getTime());

            // Opens the promotion URL in the app's web view screen, started from the bean's root
            // context.
            WebViewActivity_.intent(context)
                    .url(promo.promotionUrl)
                    .start();
        }
    }

    /**
     * The generated subclass overrides this to run on a background executor, so callers return at
     * once.
     */
    @Background
    public void checkPromotion() {
        checkPromotionSafely();
    }

    /**
     * Saves every field that getPromotionFromPreferences reads back. lastShowedDate is kept, so a
     * new promotion cached on a day when one was already shown waits until the next day.
     */
    private void savePromotion(Promotion promo) {
        preferences.promotionId().put(promo.promotionId);
        preferences.startDateTimestamp().put(promo.startDate.getTime());
        preferences.endDateTimestamp().put(promo.endDate.getTime());
        preferences.maxShowingTimes().put(promo.maxShowingTimes);
        preferences.promotionUrl().put(promo.promotionUrl);
        // reset show count for the new promotion
        preferences.showedTimes().remove();
    }

    private Promotion getPromotionFromPreferences() {
        Promotion promo = null;

        // A saved promotionId marks the cache as present. The other fields are read assuming
        // savePromotion wrote them together.
        if (preferences.promotionId().exists()) {
            promo = new Promotion();

            promo.promotionId = preferences.promotionId().get();
            promo.startDate = new Date(preferences.startDateTimestamp().get());
            promo.endDate = new Date(preferences.endDateTimestamp().get());
            promo.maxShowingTimes = preferences.maxShowingTimes().get();
            promo.promotionUrl = preferences.promotionUrl().get();
        }

        return promo;
    }
}
