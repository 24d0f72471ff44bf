/*
 * Hosts the subscription flow in a single container. A loading fragment comes first, then a trial
 * offer, a pending-status view or the plan list, depending on the subscription and on trial
 * eligibility. Those values come either from extras or from SubscriptionManager, which calls back
 * endGetSubscription. Child fragments report through SubscriptionFragmentListener, and each of its
 * two callbacks finishes with RESULT_OK or RESULT_CANCELED.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;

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
public class SubscriptionActivity extends BaseActivity implements SubscriptionManager.SubscriptionManagerListener, SubscriptionFragmentListener {

    /**
     * Public request code for starting this screen for a result.
     */
    public static final int SUBSCRIBE_REQUEST_CODE = 65123;

    @Bean
    SubscriptionManager subscriptionManager;

    @Pref
    ChatPreferences_ preferences;

    /**
     * Boxed so that null means the caller passed nothing. init then asks SubscriptionManager
     * instead of using the extras.
     */
    @Extra
    Boolean userCanHaveTrial;

    @Extra
    Subscription subscription;

    /**
     * When true, the trial offer is skipped even for eligible users.
     */
    @Extra
    boolean showAllOffers;

    @Override
    public void onBackPressed() {
        // Back reports a cancel to the caller before closing.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @AfterViews
    void init() {

        // While a subscription is in progress, a notice is shown and the screen finishes. finish
        // does not return, so the fragment setup below still runs.
        if (preferences.tryingSubscribe().get()) {
            displayToast(R.string.processingSubscription);
            this.finish();
        }
        setTitle(R.string.choose_plan);
        Fragment loadingFragment = LoadingFragment_.builder().build();

        // commitAllowingStateLoss lets the transaction go through even after state has been saved,
        // at the cost of losing it on restore.
        getSupportFragmentManager().
                beginTransaction()
                .add(R.id.container, loadingFragment)
                .commitAllowingStateLoss();

        if (userCanHaveTrial == null)
            subscriptionManager.getSubscriptionFromCacheOrFetchAsync(this);
        else
            endGetSubscription(subscription, userCanHaveTrial, null);
    }

    @Override
    @UiThread
    public void endGetSubscription(Subscription subscription, boolean userCanHaveTrial, Exception exception) {

        Fragment actualFragment;

        // Example: an eligible user with showAllOffers false gets the trial offer whatever the
        // subscription. With showAllOffers true, the checks fall through to status or plans.
        if (userCanHaveTrial && !showAllOffers) {
            actualFragment = TrialOfferFragment_.builder().build();
        }

        else if ((subscription != null) && (subscription.getStatus().equals(Subscription.SubscriptionStatus.PENDING))) {
            // Only a PENDING subscription shows the status view here; any other status goes to the
            // plan list.
            setTitle(R.string.subscription);
            actualFragment = SubscriptionStatusFragment_.builder().subscription(subscription).build();

        }
        else {
            actualFragment =  SubscriptionFragment_.builder()
                    .userCanHaveTrial(userCanHaveTrial)
                    .build();
        }
        // A failed commit is logged to Crashlytics and the user gets a toast, while the loading
        // fragment stays in place.
        try {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, actualFragment)
                    .commitAllowingStateLoss();

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            displayToast(R.string.could_not_get_subscription_status);
        }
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
