/*
 * Tracks the user's subscription and trial eligibility, fetched from a REST client and held in one
 * static cache shared by all instances. fetchSubscription is the single fetch path: it loads the
 * subscription and its package, or on a 404 asks whether a trial is allowed, then reports to an
 * optional listener and caches only error-free results. Readers accept the cache within a
 * freshness window, 30 minutes for the synchronous getter and 2 minutes before the async fetch.
 * unsubscribe, reactivate and retryChargeSubscribe each refetch afterwards so the cache follows
 * the server.
 */
package net.ralnera.vivo_chat.services;

import android.util.Log;
import android.util.Pair;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.clients.SubscriptionClient;
import net.ralnera.vivo_chat.models.Subscription;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.web.client.HttpClientErrorException;

@EBean
public class SubscriptionManager {

    private static final String TAG = "SubscriptionManager";
    @Bean(SessionManagerImpl.class)
    SessionManager sessionManager;
    @RestService
    SubscriptionClient subscriptionClient;
    @Pref
    ChatPreferences_ preferences;
    /**
     * Passed as the store identifier on every client call here.
     */
    public static final int STORE_ID_SUBSCRIPTION = 9;
    /**
     * Static so results survive across instances, since getInstance_ in the generated subclass
     * builds a new one on each call.
     */
    private static CachedSubscription subscriptionCache = new CachedSubscription();

    /**
     * Never fetches; returns null when nothing was cached or the entry is 30 minutes old or more.
     * The subscription in the pair can be null when only trial eligibility was recorded.
     */
    public Pair<Subscription, Boolean> getSubscriptionFromCache() {
        Pair<Subscription, Boolean> t = subscriptionCache.getFreshValue(30, TimeUnit.MINUTES);
        if (t == null) {
            return null;
        } else {
            return t;
        }
    }

    /**
     * A cache hit still reports through the listener, with a null exception; anything older than 2
     * minutes is refetched.
     */
    @Background
    public void getSubscriptionFromCacheOrFetchAsync(SubscriptionManagerListener listener) {
        Pair<Subscription, Boolean> t = subscriptionCache.getFreshValue(2, TimeUnit.MINUTES);
        if (t != null) {
            invokeListener(listener, t.first, t.second, null);
        } else {
            fetchSubscription(listener);
        }
    }

    /**
     * Runs on the calling thread; the listener-less refetch only refreshes the cache, and a
     * failing remote call throws before reaching it.
     */
    public void unsubscribe() {
        subscriptionClient.unsubscribe(sessionManager.getCachedSessionId(), STORE_ID_SUBSCRIPTION);
        fetchSubscription(null /* no listener */);
    }

    /**
     * Same shape as unsubscribe.
     */
    public void reactivate() {
        subscriptionClient.reactivate(sessionManager.getCachedSessionId(), STORE_ID_SUBSCRIPTION);
        fetchSubscription(null /* no listener */);
    }

    public void retryChargeSubscribe(int idPackage) {
        subscriptionClient.retryChargeSubscribe(sessionManager.getCachedSessionId(), idPackage, STORE_ID_SUBSCRIPTION);
        fetchSubscription(null /* no listener */);
    }

    /**
     * Leading space, epoch milliseconds, a space, then Date.toString of the same instant.
     */
    public String getTime() {
        Calendar c = Calendar.getInstance();

        long milliseconds = c.getTimeInMillis();
        Date d = c.getTime();

        return " " + milliseconds + " " + d.toString();
    }

    /**
     * Blocking. On success with a package id, the package is attached and the result cached with
     * canHaveTrial false. A 404 is treated as no subscription, so the null subscription is
     * reported with the trial check's answer; other failures reach the listener with the exception
     * and leave the cache as it was.
     */
    public void fetchSubscription(SubscriptionManagerListener listener) {
        Subscription subscription = null;
        boolean userCanHavelTrial = false;

        try {

            subscription = subscriptionClient.getSubscription(sessionManager.getCachedSessionId(), STORE_ID_SUBSCRIPTION);

            if (subscription.idPackage != null) {
                subscription.subscriptionPackage = subscriptionClient.getPackage(subscription.idPackage);
                invokeListenerAndUpdateCache(listener, subscription, false, null);
            }

        } catch (HttpClientErrorException ex) {
            if (ex.getStatusCode().value() == 404) {
                try {

                    //Lets call canhavetrial to see if we can show the
                    // offer to the user

                    boolean canHaveTrial = subscriptionClient.userCanHaveTrial(sessionManager.getSessionId(), STORE_ID_SUBSCRIPTION);

                    if (canHaveTrial) {
                        userCanHavelTrial = true;
                    } else {
                        userCanHavelTrial = false;
                    }
                    invokeListenerAndUpdateCache(listener, subscription, userCanHavelTrial, null);

                } catch (Exception e) {

                    // Error reported with the flag still false; passing the exception keeps the
                    // old cache entry.
                    invokeListenerAndUpdateCache(listener, subscription, userCanHavelTrial, e);
                    String innerExceptionMessage = "canHaveTrial failed";
                    if (e instanceof HttpClientErrorException) {
                        innerExceptionMessage = innerExceptionMessage + " - Response Body: "+((HttpClientErrorException) e).getResponseBodyAsString();
                    }
                    Log.e(TAG, innerExceptionMessage, e);

                }
            } else {
                invokeListenerAndUpdateCache(listener, subscription, userCanHavelTrial, ex);
            }
        } catch (Exception e) {
            Log.e(TAG, "ExceptionError", e);
            invokeListenerAndUpdateCache(listener, subscription, userCanHavelTrial, e);
        }


    }

    /**
     * The cache is written before the callback, so a listener reading the cache sees the new
     * value.
     */
    private void invokeListenerAndUpdateCache(SubscriptionManagerListener listener, Subscription s, boolean b, Exception e) {
        if (e == null) {
            updateCache(s, b);
        }
        invokeListener(listener, s, b, e);
    }

    private void updateCache(Subscription s, boolean b) {
        subscriptionCache.setSubscription(s, b);
    }

    private void invalidateCache() {
        subscriptionCache = new CachedSubscription();
    }

    private void invokeListener(SubscriptionManagerListener listener, Subscription s, boolean b, Exception e) {
        if (listener != null) {
            listener.endGetSubscription(s, b, e);
        }
    }

    /**
     * canHaveTrial is a Boolean so null can mean never set, which getFreshValue treats as a miss.
     */
    private static class CachedSubscription {
        private Date lastUpdated;
        private Subscription subscription;
        private Boolean canHaveTrial;

        public CachedSubscription() {
            // Epoch 0 makes every freshness check fail until the first setSubscription.
            this.lastUpdated = new Date();
            this.lastUpdated.setTime(0);
        }

        public Date getLastUpdated() {
            return this.lastUpdated;
        }

        public Subscription getSubscription() {
            return this.subscription;
        }

        public boolean getCanHaveTrial() {
            return this.canHaveTrial;
        }

        public void setSubscription(Subscription s, boolean b) {
            this.subscription = s;
            this.canHaveTrial = b;
            this.lastUpdated = new Date();
        }

        /**
         * Example with a 2-minute window: stored at 10:00:00 it expires at 10:02:00, so a read at
         * 10:01:59 returns the pair and one at 10:02:00 returns null, because before is strict.
         */
        public Pair<Subscription, Boolean> getFreshValue(int freshnessDuration, java.util.concurrent.TimeUnit freshnessUnit) {

            Date now = new Date();
            Date expiration = new Date(lastUpdated.getTime() + freshnessUnit.toMillis(freshnessDuration));

            return (canHaveTrial != null && now.before(expiration)) ? new Pair<Subscription, Boolean>(subscription, canHaveTrial) : null;
        }
    }

    /**
     * Fixed packages built as anonymous Package subclasses whose initializer blocks set id, name
     * and price.
     */
    public static class SubscriptionPackage {

        public static final net.ralnera.vivo_chat.models.Package Weekly = new net.ralnera.vivo_chat.models.Package() {
            {

                idPackage = 3613;
                name = "Semanal";
                price = 2.99;
            }
        };

        public static final net.ralnera.vivo_chat.models.Package Monthly = new net.ralnera.vivo_chat.models.Package() {
            {

                idPackage = 3376;
                name = "Mensal";
                price = 4.99;
            }
        };

    }

    /**
     * Exception is null on success; subscription is null when the server reported none.
     */
    public interface SubscriptionManagerListener {
        void endGetSubscription(Subscription subscription, boolean canHaveTrial, Exception exception);
    }
}
