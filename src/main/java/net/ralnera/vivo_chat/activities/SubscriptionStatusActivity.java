/*
 * Runs the same container flow as SubscriptionActivity, but shows the status view for a
 * subscription that is pending, active, in trial, cancelled or cancelled with days left. A user
 * with such a subscription sees its state rather than the plans. The fragment is chosen in
 * endGetSubscription, reached either directly from the extras or through SubscriptionManager's
 * callback. The listener methods close the screen with RESULT_OK or RESULT_CANCELED.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.fragments.LoadingFragment_;
import net.ralnera.vivo_chat.fragments.SubscriptionFragmentListener;
import net.ralnera.vivo_chat.fragments.SubscriptionFragment_;
import net.ralnera.vivo_chat.fragments.SubscriptionStatusFragment_;
import net.ralnera.vivo_chat.fragments.TrialOfferFragment_;
import net.ralnera.vivo_chat.models.Subscription;
import net.ralnera.vivo_chat.services.SubscriptionManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_fragment)
@SuppressLint("Registered")
public class SubscriptionStatusActivity extends BaseActivity implements SubscriptionManager.SubscriptionManagerListener, SubscriptionFragmentListener {

    @Bean
    SubscriptionManager subscriptionManager;

    @Pref
    ChatPreferences_ preferences;

    /**
     * null makes init fetch through SubscriptionManager; a value makes it use the subscription
     * extra directly.
     */
    @Extra
    Boolean userCanHaveTrial;

    @Extra
    Subscription subscription;

    @Extra
    boolean showAllOffers;

    @AfterViews
    void init() {

        // While a subscription is in progress, a notice is shown and the screen finishes. The rest
        // of init still runs, because finish does not return.
        if (preferences.tryingSubscribe().get()) {
            displayToast(R.string.processingSubscription);
            this.finish();
        }

        setTitle(R.string.choose_plan);
        Fragment loadingFragment = LoadingFragment_.builder().build();

        getSupportFragmentManager().
                beginTransaction()
                .add(R.id.container, loadingFragment)
                .commitAllowingStateLoss();

        // With the extras present, the fragment is chosen at once, without fetching.
        if (userCanHaveTrial == null)
            subscriptionManager.getSubscriptionFromCacheOrFetchAsync(this);
        else
            endGetSubscription(subscription, userCanHaveTrial, null);
    }

    @Override
    @UiThread
    public void endGetSubscription(Subscription subscription, boolean userCanHaveTrial, Exception exception) {

        Fragment actualFragment;

        // Trial eligibility wins unless showAllOffers is set; e.g. a trial-eligible user with an
        // ACTIVE subscription still sees the trial offer.
        if (userCanHaveTrial && !showAllOffers) {
            actualFragment = TrialOfferFragment_.builder().build();
        } else if ((subscription != null) && (subscription.getStatus().equals(Subscription.SubscriptionStatus.PENDING) ||
                subscription.getStatus().equals(Subscription.SubscriptionStatus.ACTIVE) ||
                subscription.getStatus().equals(Subscription.SubscriptionStatus.TRIAL) ||
                subscription.getStatus().equals(Subscription.SubscriptionStatus.CANCELLED) ||
                subscription.getStatus().equals(Subscription.SubscriptionStatus.CANCELLED_LEFT_DAYS))
                ){
            // The null check guards every status comparison, and statuses outside the five listed
            // fall through to the plan list.
            setTitle(R.string.subscription);
            actualFragment = SubscriptionStatusFragment_.builder().subscription(subscription).build();
        } else {
            actualFragment =  SubscriptionFragment_.builder()
                    .userCanHaveTrial(userCanHaveTrial)
                    .build();
        }

        // The chosen fragment replaces the loading one. Unlike in SubscriptionActivity, this
        // commit is not wrapped in a try.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, actualFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void userDidSubscribeSuccessful() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void userClickCancelButton() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
