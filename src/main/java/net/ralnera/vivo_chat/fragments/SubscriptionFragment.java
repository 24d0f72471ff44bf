/*
 * Subscription offer screen with a weekly button and a monthly button. A click puts both buttons
 * in a busy state, sets the tryingSubscribe preference and starts beginSubscribe on a worker
 * thread. That method calls the subscription endpoint, refreshes the subscription and hands the
 * outcome to endSubscribe on the UI thread. endSubscribe clears the flag, resets the buttons, and
 * either reports an error and re-enables the buttons or tells the host listener that the
 * subscription succeeded. The host activity must implement SubscriptionFragmentListener.
 */
package net.ralnera.vivo_chat.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.SubscriptionClient;
import net.ralnera.vivo_chat.services.SessionManager;
import net.ralnera.vivo_chat.services.SessionManagerImpl;
import net.ralnera.vivo_chat.services.SubscriptionManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.web.client.HttpServerErrorException;

@EFragment(R.layout.fragment_subscription)
public class SubscriptionFragment extends Fragment {

    /**
     * Must be supplied as an argument, because init unboxes it and hides both free-trial labels
     * when it is false.
     */
    @FragmentArg
    Boolean userCanHaveTrial;

    @ViewById(R.id.one_week_subscription_button)
    CircularProgressButton oneWeekButton;

    @ViewById(R.id.one_month_subscription_button)
    CircularProgressButton oneMonthButton;

    @ViewById(R.id.weekly_free)
    TextView weeklyFree;

    @ViewById(R.id.monthly_free)
    TextView monthlyFree;

    @Bean(SessionManagerImpl.class)
    SessionManager sessionManager;

    @Bean
    SubscriptionManager subscriptionManager;

    @Pref
    ChatPreferences_ preferences;

    @RestService
    SubscriptionClient client;

    SubscriptionFragmentListener listener;

    /**
     * The host activity is cast to SubscriptionFragmentListener at attach time, so a host that
     * lacks it fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try
        {
            listener = (SubscriptionFragmentListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement SessionStateListener");
        }
    }

    @AfterViews
    void init() {
        if (!userCanHaveTrial) {
            weeklyFree.setVisibility(View.GONE);
            monthlyFree.setVisibility(View.GONE);
        }
    }

    /**
     * Both buttons are made unclickable so that a second subscribe cannot start while one runs.
     * Progress 50 in indeterminate mode shows the busy state, and endSubscribe sets it back to 0.
     * tryingSubscribe stays true until endSubscribe clears it.
     */
    @Click (R.id.one_week_subscription_button)
    void oneWeekSubscribeButton() {
        oneWeekButton.setIndeterminateProgressMode(true);
        oneWeekButton.setProgress(50);
        oneWeekButton.setClickable(false);
        oneMonthButton.setClickable(false);
        preferences.tryingSubscribe().put(true);
        beginSubscribe(SubscriptionManager.SubscriptionPackage.Weekly);
    }

    /**
     * Same sequence as the weekly button, with the busy state on the monthly button and the
     * Monthly package.
     */
    @Click (R.id.one_month_subscription_button)
    void oneMonthSubscribeButton() {
        oneMonthButton.setIndeterminateProgressMode(true);
        oneMonthButton.setProgress(50);
        oneWeekButton.setClickable(false);
        oneMonthButton.setClickable(false);
        preferences.tryingSubscribe().put(true);
        beginSubscribe(SubscriptionManager.SubscriptionPackage.Monthly);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume records a page view for the offer screen.
        AnalyticsHelper.trackPageView("Oferta assinatura");
    }

    /**
     * Runs on a worker thread. The subscription is refreshed only after the subscribe call
     * returns. An exception from either call skips the rest and is reported to endSubscribe as a
     * failure.
     */
    @Background
    void beginSubscribe(net.ralnera.vivo_chat.models.Package subscriptionPackage) {
        try {
            client.subscribe(sessionManager.getCachedSessionId(), subscriptionPackage.idPackage, 9);
            subscriptionManager.fetchSubscription(null);
            endSubscribe(null, subscriptionPackage);
        } catch (Exception e) {
            endSubscribe(e, subscriptionPackage);
        }
    }

    /**
     * Runs on the UI thread. The flag and the progress of both buttons are reset whatever the
     * outcome.
     */
    @UiThread
    void endSubscribe(Exception exception, net.ralnera.vivo_chat.models.Package subscriptionPackage) {

        preferences.tryingSubscribe().put(false);

        oneWeekButton.setProgress(0);
        oneMonthButton.setProgress(0);

        // Only 5xx server errors log the response body. The toast and button re-enabling need an
        // attached activity, so after a detach the buttons stay unclickable.
        if (exception != null) {

            if (exception instanceof HttpServerErrorException) {
                HttpServerErrorException httpException = (HttpServerErrorException) exception;
                Log.e(getClass().getSimpleName(), "Unable to subscribe user, error: " + httpException.getResponseBodyAsString(), httpException);
            }

            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_subscribe), Toast.LENGTH_SHORT).show();
                oneWeekButton.setClickable(true);
                oneMonthButton.setClickable(true);
            }

        } else {

            // The listener is called before the attachment check. The confirmation toast and the
            // analytics call run only while an activity is attached. The buttons are left
            // unclickable after success.
            listener.userDidSubscribeSuccessful();

            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.subscription_confirmed), Toast.LENGTH_SHORT).show();
                AnalyticsHelper.trackSubscription(preferences.phoneNumber().get(), 0, subscriptionPackage);
            }
        }
    }
}
