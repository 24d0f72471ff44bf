/*
 * Shows a trial subscription offer and runs the subscribe flow when the user accepts. A tap on the
 * try-now button sets a "trying to subscribe" preference, turns on the button's progress state and
 * starts beginSubscribe for the weekly package. beginSubscribe runs off the UI thread: it calls
 * the subscription endpoint with the cached session id, then refreshes the subscription. Its
 * outcome goes to endSubscribe on the UI thread, which clears the flag, resets the button and
 * records analytics. It then either shows an error toast, or notifies the listener and finishes
 * the host activity. The host activity must implement SubscriptionFragmentListener; onAttach
 * enforces this.
 */
package net.ralnera.vivo_chat.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.dd.CircularProgressButton;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.activities.SubscriptionStatusActivity_;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.SubscriptionClient;
import net.ralnera.vivo_chat.models.Package;
import net.ralnera.vivo_chat.services.SessionManager;
import net.ralnera.vivo_chat.services.SessionManagerImpl;
import net.ralnera.vivo_chat.services.SubscriptionManager;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.web.client.HttpServerErrorException;

@EFragment(R.layout.trial_offer_fragment)
public class TrialOfferFragment extends Fragment {
    /**
     * Assigned in onAttach, which throws instead of returning without it, so it is set for an
     * attached fragment.
     */
    private SubscriptionFragmentListener listener;

    @ViewById(R.id.tryNowButton)
    CircularProgressButton tryNowButton;

    @RestService
    SubscriptionClient client;

    @Bean
    SubscriptionManager subscriptionManager;

    @Bean(value = SessionManagerImpl.class)
    SessionManager sessionManager;

    @Pref
    ChatPreferences_ preferences;

    @Click(R.id.all_packages_button)
    void showAllPackages() {
        // Opens the status screen with every offer shown, then finishes the host so this offer is
        // no longer on the back stack.
        SubscriptionStatusActivity_.intent(getActivity()).showAllOffers(true).start();
        getActivity().finish();
    }

    @Click(R.id.tryNowButton)
    void subscribeClick() {
        // Indeterminate mode plus a nonzero progress keeps the button in its busy state until
        // endSubscribe sets progress back to 0.
        tryNowButton.setIndeterminateProgressMode(true);
        tryNowButton.setProgress(50);

        // Stays true until endSubscribe clears it, whether the call succeeds or fails.
        preferences.tryingSubscribe().put(true);

        // The call returns at once because beginSubscribe is dispatched to a background thread.
        beginSubscribe(SubscriptionManager.SubscriptionPackage.Weekly);
    }

    @Click(R.id.skip_trial_button)
    public void userClickCancelButton() {
        listener.userClickCancelButton();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Guarantees that later calls through listener find a host that implements the interface.
        if (activity instanceof SubscriptionFragmentListener) {
            listener = (SubscriptionFragmentListener) activity;
        } else {
            throw new IllegalStateException(
                    "Activity must implement TrialOfferFragmentListener");
        }
    }

    @Background
    void beginSubscribe(Package pkg) {
        try {
            // The subscribe call and the refresh run in sequence on this thread, so a failure in
            // either reaches the catch below.
            client.subscribe(sessionManager.getCachedSessionId(), pkg.idPackage, 9);
            subscriptionManager.fetchSubscription(null);
            endSubscribe(null, pkg);
        } catch (Exception ex) {
            // Any exception counts as failure and is reported with a null package.
            endSubscribe(ex, null);
        }
    }

    @UiThread
    void endSubscribe(Exception exception, Package subscriptionPackage) {
        // Cleanup and tracking run before the branch, so they happen for both success and failure.
        preferences.tryingSubscribe().put(false);
        tryNowButton.setProgress(0);
        AnalyticsHelper.trackSubscription(preferences.phoneNumber().get(), 2, subscriptionPackage);

        if (exception != null) {
            // Only server errors have their response body logged; any other exception just
            // produces the toast.
            if (exception instanceof HttpServerErrorException) {
                HttpServerErrorException httpException = (HttpServerErrorException) exception;
                Log.e(this.getClass().getSimpleName(), "Unable to subscribe user, error: " + httpException.getResponseBodyAsString(), httpException);
            }

            // The fragment can be detached by the time the background call finishes, so there may
            // be no activity to show a toast.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_subscribe), Toast.LENGTH_SHORT).show();
            }
        } else {
            listener.userDidSubscribeSuccessful();
            // After a successful subscription the offer screen is closed.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.subscription_confirmed), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }
}
