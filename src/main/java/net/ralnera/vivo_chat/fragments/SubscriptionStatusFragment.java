/*
 * The screen is drawn from the Subscription passed as a fragment argument. Each button tracks an
 * analytics event and starts a background call to SubscriptionManager. Every call ends in
 * endAction on the UI thread, which redraws from the manager's cached subscription. The host
 * activity is told when the user has become able to talk. The host must implement
 * SubscriptionFragmentListener or onAttach throws.
 */
package net.ralnera.vivo_chat.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.models.Subscription;
import net.ralnera.vivo_chat.services.SubscriptionManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Shows the user's subscription and what can be done in its state: cancel an active or trial
 * subscription, reactivate a cancelled one that still has days left, retry the charge of a
 * pending one or recharge the line, and choose a plan again once it has ended.
 */
@EFragment(R.layout.fragment_subscription_status)
public class SubscriptionStatusFragment extends Fragment {
    private static final String TAG = SubscriptionStatusFragment.class.getSimpleName();

    /**
     * Replaced by the refreshed subscription after each successful action, so later clicks act on
     * the latest state.
     */
    @FragmentArg
    Subscription subscription;

    @ViewById(R.id.subscription_status)
    TextView statusText;

    @ViewById(R.id.subscription_plan)
    TextView planText;

    @ViewById(R.id.subscription_next_date)
    TextView nextDateText;

    @ViewById(R.id.cancel_subscription_button)
    Button cancelButton;

    @ViewById(R.id.reactivate_subscription_button)
    Button reactivateButton;

    @ViewById(R.id.retry_charge_button)
    Button retryChargeButton;

    @ViewById(R.id.recharge_button)
    Button rechargeButton;

    @ViewById(R.id.choose_plan_button)
    Button choosePlanButton;

    @Bean
    SubscriptionManager subscriptionManager;

    @Pref
    ChatPreferences_ preferences;

    /**
     * The host activity, set in onAttach; endAction reports a new ability to talk through it.
     */
    private SubscriptionFragmentListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SubscriptionFragmentListener) {
            listener = (SubscriptionFragmentListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement SubscriptionFragmentListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracked on every resume, so coming back to this screen counts as another view.
        AnalyticsHelper.trackPageView(AnalyticsConstants.Screens.SUBSCRIPTION_STATUS);
    }

    @AfterViews
    void showSubscription() {
        // The status ordinal indexes the names array, so the array has to list the names in the
        // enum's order; a shorter array throws ArrayIndexOutOfBoundsException here.
        Subscription.SubscriptionStatus status = subscription.getStatus();
        String[] statusNames = getResources().getStringArray(R.array.subscription_status_names);
        statusText.setText(statusNames[status.ordinal()]);

        // With no package the plan line is not touched, so on a redraw from endAction it keeps the
        // text it already had; the next-date line below behaves the same way.
        if (subscription.subscriptionPackage != null) {
            planText.setText(getString(R.string.subscription_plan, subscription.subscriptionPackage.name, subscription.subscriptionPackage.price));
        }
        if (subscription.nextTransactionDate != null) {
            nextDateText.setText(getString(R.string.subscription_next_date, DateFormat.getDateInstance().format(subscription.nextTransactionDate)));
        }

        // Every button is set to VISIBLE or GONE on each call, so a redraw after an action hides
        // buttons that no longer apply. PENDING shows both retry and recharge, and statuses not
        // named here show none.
        cancelButton.setVisibility(status == Subscription.SubscriptionStatus.ACTIVE || status == Subscription.SubscriptionStatus.TRIAL ? View.VISIBLE : View.GONE);
        reactivateButton.setVisibility(status == Subscription.SubscriptionStatus.CANCELLED_LEFT_DAYS ? View.VISIBLE : View.GONE);
        retryChargeButton.setVisibility(status == Subscription.SubscriptionStatus.PENDING ? View.VISIBLE : View.GONE);
        rechargeButton.setVisibility(status == Subscription.SubscriptionStatus.PENDING ? View.VISIBLE : View.GONE);
        choosePlanButton.setVisibility(status == Subscription.SubscriptionStatus.CANCELLED ? View.VISIBLE : View.GONE);
    }

    @Click(R.id.cancel_subscription_button)
    void cancelSubscription() {
        // The confirmation event is tracked as soon as the dialog opens; UNSUBSCRIBE is tracked
        // only when the user picks yes, and "no" just closes the dialog.
        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getSubscriptionCancelConfirmationEvent());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.subscription_cancel_title)
                .setMessage(R.string.subscription_cancel_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.UNSUBSCRIBE);
                        beginUnsubscribe();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Click(R.id.reactivate_subscription_button)
    void reactivateSubscription() {
        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.REACTIVATE);
        beginReactivate();
    }

    @Click(R.id.retry_charge_button)
    void retryCharge() {
        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.RETRY_CHARGE);
        beginRetryCharge();
    }

    /**
     * Opens the carrier's recharge app when it is installed, otherwise its recharge site.
     */
    @Click(R.id.recharge_button)
    void recharge() {
        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.RECHARGE);
        AnalyticsHelper.trackPageView(AnalyticsConstants.Screens.RECHARGE);
        // Returns null when the recharge app is not installed, which leads to the web fallback.
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(Constants.URI_VIVO_RECARGA_PACKAGENAME);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_WEB_RECHARGE_VIVO_SITE));
        }
        startActivity(intent);
    }

    /**
     * Shows the plans in place of this screen, in the same host.
     */
    @Click(R.id.choose_plan_button)
    void choosePlan() {
        // Replaces the view container this fragment sits in; the new screen is built with trial
        // not offered. commitAllowingStateLoss lets the commit go through even after the
        // activity's state has been saved.
        getFragmentManager().beginTransaction()
                .replace(getId(), SubscriptionFragment_.builder().userCanHaveTrial(false).build())
                .commitAllowingStateLoss();
    }

    @Background
    void beginUnsubscribe() {
        try {
            subscriptionManager.unsubscribe();
            // Tracked only when unsubscribe returns without throwing.
            AnalyticsHelper.trackUnsubscription(preferences.phoneNumber().get(), subscription.subscriptionPackage);
            // Both outcomes go to endAction, which decides from the exception and the cache what
            // to show.
            endAction(null);
        } catch (Exception e) {
            endAction(e);
        }
    }

    @Background
    void beginReactivate() {
        try {
            subscriptionManager.reactivate();
            endAction(null);
        } catch (Exception e) {
            endAction(e);
        }
    }

    @Background
    void beginRetryCharge() {
        try {
            // Retries the charge for the package id of the subscription shown on this screen.
            subscriptionManager.retryChargeSubscribe(subscription.idPackage);
            endAction(null);
        } catch (Exception e) {
            endAction(e);
        }
    }

    /**
     * Shows the state the server reports after the action. A user who can talk again goes back to
     * the screen that asked for the subscription.
     */
    @UiThread
    void endAction(Exception exception) {
        // The fragment may have been detached while the background call ran; in that case nothing
        // is shown.
        if (getActivity() == null) {
            return;
        }
        // The state shown afterwards comes from the manager's cache, not from the action's own
        // result.
        Pair<Subscription, Boolean> refreshed = subscriptionManager.getSubscriptionFromCache();
        // On an error, or when the cache holds no subscription, only a toast is shown and the
        // screen keeps the previous state.
        if (exception != null || refreshed == null || refreshed.first == null) {
            Log.e(TAG, "Subscription action failed", exception);
            Toast.makeText(getActivity(), R.string.subscription_action_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Read before the field is replaced, so the check below compares the old state with the
        // new one.
        boolean couldTalk = subscription.isAvaibleToTalk();
        subscription = refreshed.first;
        showSubscription();
        // Only a change from unable to able to talk notifies the host. A PENDING subscription that
        // becomes ACTIVE after a retry would notify, but a redraw that stays able to talk does
        // not.
        if (!couldTalk && subscription.isAvaibleToTalk()) {
            listener.userDidSubscribeSuccessful();
        }
    }
}
