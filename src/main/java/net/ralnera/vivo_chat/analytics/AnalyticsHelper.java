/*
 * Fans out app analytics calls to three backends (Google Analytics, Crashlytics Answers and the
 * Dito SDK) through one static facade whose methods forward to three private nested helpers. Each
 * helper keeps its own static state: a GA Tracker, the Answers instance, and Dito credentials and
 * collaborators. That state is filled in by startTracker, so startTracker must run before any
 * other call or the helpers dereference null fields. Dito calls use whatever credentials were last
 * built from the stored phone number; login, push registration and push receipt rebuild them and,
 * when a number exists, send an identity first. Dito failures are logged and swallowed, while
 * exceptions on the GA and Answers paths reach the caller.
 */
package net.ralnera.vivo_chat.analytics;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import br.com.dito.ditosdk.DitoSDK;
import br.com.dito.ditosdk.constant.Constants;
import br.com.dito.ditosdk.exception.DitoSDKException;
import br.com.dito.ditosdk.model.DitoAccount;
import br.com.dito.ditosdk.model.DitoCredentials;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.models.Category;
import net.ralnera.vivo_chat.models.Room;
import net.ralnera.vivo_chat.models.Subscription;
import net.ralnera.vivo_chat.services.SubscriptionManager;
import net.ralnera.vivo_chat.services.SubscriptionManager_;

public class AnalyticsHelper {

    /**
     * Initialises the three backends in order; every other method here reads the static state
     * these calls set up.
     */
    public static void startTracker(Context mContext) {
        GoogleAnalyticsHelper.startTracker(mContext);
        AnswerEventsHelper.startTracker(mContext);
        DitoTrackingHelper.startTracker(mContext);
    }

    /**
     * Sign-up is reported only to Answers, with the MSISDN attached as a custom attribute.
     */
    public static void signUpEvent(String msisdn) {
        AnswerEventsHelper.signup(msisdn);
    }

    /**
     * Track page visualizations on GoogleAnalytics, Answers and Dito
     *
     * @param screenName Name of the visualized screen
     */
    public static void trackPageView(String screenName) {
        GoogleAnalyticsHelper.trackPageView(screenName);
        AnswerEventsHelper.trackPageView(screenName);
        DitoTrackingHelper.trackPageView(screenName);
    }

    /**
     * A null package makes the call a no-op; otherwise Answers logs a purchase, and the event
     * derived from the package goes through trackEvent to all three backends.
     */
    public static void trackSubscription(String msisdn, int subscriptionType, net.ralnera.vivo_chat.models.Package subscriptionPackage) {
        if(subscriptionPackage != null) {
            AnswerEventsHelper.logPurchase(msisdn, subscriptionType, subscriptionPackage);
            trackEvent(AnalyticsConstants.Events.getSubscriptionRequestEvent(subscriptionPackage));
        }
    }

    /**
     * Same pattern as trackSubscription: nothing happens for a null package, otherwise Answers
     * gets a cancel event and the derived event goes to all three backends.
     */
    public static void trackUnsubscription(String msisdn, net.ralnera.vivo_chat.models.Package subscriptionPackage) {
        if(subscriptionPackage != null) {
            AnswerEventsHelper.logCancelSubscription(msisdn, subscriptionPackage);
            trackEvent(AnalyticsConstants.Events.getSubscriptionCancelEvent(subscriptionPackage));
        }
    }

    /**
     * Each backend takes a different slice of the event: GA gets category, action, label and
     * value; Answers gets category and action; Dito gets category, action and a non-empty label.
     */
    public static void trackEvent(TrackedEvent trackedEvent) {
        GoogleAnalyticsHelper.trackEvent(trackedEvent);
        AnswerEventsHelper.trackCustomEvent(trackedEvent);
        DitoTrackingHelper.trackEvent(trackedEvent);
    }

    /**
     * Only Answers sees the msisdn argument; the Dito side ignores it and rebuilds its credentials
     * from the stored phone number.
     */
    public static void trackLogin(String msisdn) {
        AnswerEventsHelper.trackLogin(msisdn);
        DitoTrackingHelper.trackLogin();
    }

    public static void trackFacebookIdSet(String facebookId) {
        // Dito links the Facebook id as an alias of the current credentials, which this call does
        // not refresh.
        trackEvent(AnalyticsConstants.Events.CONNECT_TO_FACEBOOK);
        AnswerEventsHelper.trackCustomEvent(AnalyticsConstants.Events.CONNECT_TO_FACEBOOK);
        DitoTrackingHelper.trackFacebookIdSet(facebookId);
    }

    public static void trackFacebookIdReset(String facebookId) {
        trackEvent(AnalyticsConstants.Events.DISCONNECT_FROM_FACEBOOK);
        AnswerEventsHelper.trackCustomEvent(AnalyticsConstants.Events.DISCONNECT_FROM_FACEBOOK);
        DitoTrackingHelper.trackFacebookIdReset(facebookId);
    }

    public static void trackCategoryView(Category category) {
        // A null category is reported under this fixed label instead of a name.
        String categoryLabel = "<desconhecida>";
        if(category != null) {
            categoryLabel = category.name;
        }
        trackCategoryView(categoryLabel);
    }

    public static void trackCategoryView(String categoryName) {
        // Records the room-list screen in all three backends, then adds an Answers content view
        // named after the category and a Dito view event carrying ROOM_LIST and the category name.
        trackPageView(AnalyticsConstants.Screens.ROOM_LIST);
        AnswerEventsHelper.trackPageView(categoryName);
        DitoTrackingHelper.trackCategoryView(categoryName);
    }

    public static void trackRoomView(String categoryName, Room room) {
        // A null room is reported under this fixed label instead of a name.
        String roomLabel = "<desconhecido>";
        if(room != null) {
            roomLabel = room.name;
        }
        trackRoomView(categoryName, roomLabel);
    }

    public static void trackRoomView(String categoryName, String roomName) {
        // The category name serves as the screen name for the page view; Answers and Dito then
        // also record the room name.
        trackPageView(categoryName);
        AnswerEventsHelper.trackRoomView(categoryName, roomName);
        DitoTrackingHelper.trackRoomView(categoryName, roomName);
    }

    public static void registerDeviceForPush(String gsmRegistrationId) {
        DitoTrackingHelper.registerDeviceForPush(gsmRegistrationId);
    }

    public static void registerPushReceived(String notificationJson) {
        DitoTrackingHelper.registerPushReceived(notificationJson);
    }

    //region Google Analytics Helper
    private static class GoogleAnalyticsHelper {
        /**
         * Null until startTracker runs; every send dereferences it.
         */
        private static Tracker tracker;

        public static void startTracker(Context mContext) {
            // The tracker's configuration comes from the app_tracker XML resource, and
            // advertising-id collection is switched on for its hits.
            tracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }

        public static void trackPageView(String screenName) {
            // The screen name is stored on the tracker itself, so it also stays set for hits sent
            // later.
            tracker.setScreenName(screenName);
            // The view hit carries no screen name of its own; it relies on the value set on the
            // tracker just above.
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }

        public static void trackEvent(TrackedEvent trackedEvent) {
            tracker.send(new HitBuilders.EventBuilder().
                    setCategory(trackedEvent.getCategory()).
                    setAction(trackedEvent.getAction()).
                    setLabel(trackedEvent.getLabel()).
                    setValue(trackedEvent.getValue()).build());
        }
    }
    //endregion

    //region Fabric Answers Helper
    private static class AnswerEventsHelper {
        /**
         * Holds the Answers singleton; null until startTracker, and every log call dereferences
         * it.
         */
        private static Answers answersEventTracker;

        public static void startTracker(Context mContext) {
            answersEventTracker = Answers.getInstance();
        }

        public static void signup(String msisdn) {
            answersEventTracker.logSignUp(new SignUpEvent().putCustomAttribute("MSISDN",msisdn).putSuccess(true));
        }

        public static void trackLogin(String msisdn) {
            answersEventTracker.logLogin(new LoginEvent().putCustomAttribute("MSISDN",msisdn).putSuccess(true));
        }

        /**
         * The package id becomes a string by concatenation, and the price goes through doubleValue
         * into a BigDecimal; a price of 4.99 is therefore carried as the exact binary value of
         * that double.
         */
        public static void logPurchase(String msisdn, int subscriptionType, net.ralnera.vivo_chat.models.Package subscriptionPackage) {
            answersEventTracker.logPurchase(
                    new PurchaseEvent().
                            putItemName(subscriptionPackage.name).
                            putCustomAttribute("MSISDN",msisdn).
                            putCustomAttribute("SubscriptionType", Integer.valueOf(subscriptionType)).
                            putItemId(""+subscriptionPackage.idPackage).
                            putItemPrice(new BigDecimal(subscriptionPackage.price.doubleValue())).
                            putSuccess(true));
        }


        /**
         * Cancellation has no dedicated Answers event type, so it is logged as a custom event
         * named "Cancel Subscription" that carries the package fields.
         */
        public static void logCancelSubscription(String msisdn, net.ralnera.vivo_chat.models.Package subscriptionPackage) {
            answersEventTracker.logCustom(
                    new CustomEvent("Cancel Subscription").
                            putCustomAttribute("ItemName",subscriptionPackage.name).
                            putCustomAttribute("MSISDN",msisdn).
                            putCustomAttribute("PackageId", ""+subscriptionPackage.idPackage).
                            putCustomAttribute("Price",subscriptionPackage.price));
        }


        public static void trackCustomEvent(TrackedEvent trackedEvent) {
            // The event category becomes the Answers event name; label and value are not sent to
            // Answers.
            answersEventTracker.logCustom(new CustomEvent(trackedEvent.getCategory()).
                    putCustomAttribute("Action",trackedEvent.getAction()));
        }

        public static void trackPageView(String screenName) {
            answersEventTracker.logContentView(new ContentViewEvent().
                    putContentName(screenName));
        }

        public static void trackRoomView(String categoryName, String roomName) {
            // Category and room share one content view: the category is the content name and the
            // room is a custom attribute.
            answersEventTracker.logContentView(new ContentViewEvent().
                    putContentName(categoryName).
                    putCustomAttribute("RoomName",roomName));
        }
    }
    //endregion

    //region Dito Helper
    private static class DitoTrackingHelper {
        private static final String TAG = DitoTrackingHelper.class.getSimpleName();

        /**
         * Shared by every Dito call; it is replaced on login, push registration and push receipt,
         * and stays null while no phone number is stored.
         */
        private static DitoCredentials credentials;
        private static ChatPreferences_ preferences;
        private static SubscriptionManager subscriptionManager;
        private static String API_KEY = "YOUR_DITO_API_KEY";
        private static String SECRET = "YOUR_DITO_SECRET";

        private static String versionName;

        /**
         * The steps run in order, so a failure partway, such as in the package lookup, is logged
         * and leaves the later fields unset.
         */
        public static void startTracker(Context mContext) {
            try {
                versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                preferences = new ChatPreferences_(mContext);
                subscriptionManager = SubscriptionManager_.getInstance_(mContext);
                DitoSDK.configure(mContext, API_KEY, SECRET);
            } catch (Exception e) {
                Log.e(TAG,"Failed to start",e);
            }
        }

        public static void trackLogin() {
            // When no phone number is stored the credentials become null and no identity is sent.
            credentials = tryToCreateFromPreferences();
            if(credentials != null) {
                sendIdentity();
            }
        }

        public static void trackSubscription(Subscription subscription) {
            // The subscription argument is not read; like login, this only rebuilds credentials
            // and re-sends the identity.
            credentials = tryToCreateFromPreferences();
            if(credentials != null) {
                sendIdentity();
            }
        }

        public static void registerDeviceForPush(String gsmRegistrationId) {
            credentials = tryToCreateFromPreferences();
            if(credentials != null) {
                sendIdentity();
            }
            try {
                // Registration is attempted even when the credentials just built are null; an SDK
                // exception is only logged.
                DitoSDK.registerDevice(credentials, gsmRegistrationId, null);
            } catch (DitoSDKException e) {
                Log.e(TAG,"Failed to register GCM registration Id",e);
            }
        }

        public static void registerPushReceived(String notificationJson) {
            credentials = tryToCreateFromPreferences();
            if(credentials != null) {
                sendIdentity();
            }
            try {
                // Like device registration, this runs with whatever the credentials are, including
                // null, and only logs SDK exceptions.
                DitoSDK.notificationRead(credentials, notificationJson, null);
            } catch (DitoSDKException e) {
                Log.e(TAG,"Failed to register GCM registration Id",e);
            }
        }

        public static void trackPageView(String screenName) {
            // Every Dito view event uses the category "Visualização"; this one is built from the
            // screen name alone.
            trackEvent(new TrackedEvent("Visualização", screenName));
        }

        public static void trackCategoryView(String categoryName) {
            trackEvent(new TrackedEvent("Visualização", AnalyticsConstants.Screens.ROOM_LIST, categoryName, 0L));
        }

        public static void trackRoomView(String categoryName, String roomName) {
            trackEvent(new TrackedEvent("Visualização", categoryName, roomName, 0L));
        }

        public static void trackEvent(TrackedEvent trackedEvent) {
            try {
                // The payload puts the action at the top level, and under "data" a serialized JSON
                // string rather than a nested object, so category "Chat" with label "Sports" gives
                // data "{\"category\":\"Chat\",\"label\":\"Sports\"}".
                JsonObject event = new JsonObject();
                JsonObject data =  new JsonObject();
                data.addProperty("category",trackedEvent.getCategory());

                // A null or empty label is left out of the data object entirely; the event value
                // is never sent to Dito.
                if(trackedEvent.getLabel() != null && !trackedEvent.getLabel().isEmpty()) {
                    data.addProperty("label", trackedEvent.getLabel());
                }

                event.addProperty("action", trackedEvent.getAction());
                event.addProperty("data", data.toString());
                // Uses the credentials field as it stands, without refreshing it, and any
                // exception is only logged.
                DitoSDK.track(credentials, event, null);
            } catch (Exception e) {
                Log.e(TAG,"Failed to track event",e);
            }
        }

        public static void trackFacebookIdSet(String facebookId) {
            try {
                List<DitoAccount> accounts = buildDitoAccountList(facebookId);
                DitoSDK.alias(credentials, accounts, null);
            } catch (Exception e) {
                Log.e(TAG, "Failed to track FacebookId set", e);
            }
        }

        public static void trackFacebookIdReset(String facebookId) {
            try {
                List<DitoAccount> accounts = buildDitoAccountList(facebookId);
                // Mirrors the alias call: the Facebook account is unlinked from the current
                // credentials, which are not refreshed here.
                DitoSDK.unalias(credentials, accounts, null);
            } catch (Exception e) {
                Log.e(TAG, "Failed to track FacebookId reset", e);
            }
        }

        protected static List<DitoAccount> buildDitoAccountList(String facebookId) {
            List<DitoAccount> accounts = new ArrayList<>();
            // The list always holds exactly one Facebook account, with its second constructor
            // argument left null.
            accounts.add(new DitoAccount(facebookId, null, Constants.AccountsType.FACEBOOK));
            return accounts;
        }

        private static void sendIdentity() {
            try {
                // Custom attributes are serialized to a string and nested under the "data" key of
                // the identify payload.
                JsonObject data =  new JsonObject();
                JsonObject custom =  new JsonObject();

                String subscriptionStatus = getSubscriptionStatus();
                // The status is omitted when the subscription cache has no entry, while the app
                // version name is always added.
                if(subscriptionStatus != null) {
                    custom.addProperty("subscriptionStatus", subscriptionStatus);
                }
                custom.addProperty("appVersionName",versionName);
                data.addProperty("data", custom.toString());
                // SDK failures from identify are reported to Crashlytics, while errors while
                // building the payload fall to the outer catch and are only logged.
                try {
                    DitoSDK.identify(credentials, null, data, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } catch (Exception e) {
                Log.e(TAG,"Failed to send identity",e);
            }
        }

        private static String getSubscriptionStatus() {
            // There are three outcomes: null when the cache returns nothing, "NON_SUBSCRIBER" when
            // the pair holds no subscription, and otherwise the string form of the subscription's
            // status.
            Pair<Subscription, Boolean> result = subscriptionManager.getSubscriptionFromCache();
            String status = null;
            if(result != null) {
                if(result.first != null) {
                    status = result.first.getStatus().toString();
                } else {
                    status = "NON_SUBSCRIBER";
                }
            }
            return status;
        }

        private static DitoCredentials tryToCreateFromPreferences() {
            // Only the phone number goes into the credentials, and the other four constructor
            // arguments are left null.
            String msisdn = preferences.phoneNumber().get();
            if (msisdn != null && !msisdn.isEmpty()) {
                return new DitoCredentials(msisdn, null, null, null, null);
            } else {
                // A null or empty phone number yields null, which callers treat as the signal to
                // skip sending an identity.
                return null;
            }
        }
    }
    //endregion
}
