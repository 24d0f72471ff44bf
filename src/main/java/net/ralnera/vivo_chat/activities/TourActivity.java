/*
 * Shows an onboarding tour in a ViewFlipper with a horizontal RecyclerView of page indicators, and
 * moves between pages with swipe gestures. init hides both behind a loading view until
 * SubscriptionManager reports back through endGetSubscription, which stores whether the user can
 * have a trial. SwipeGestureDetector converts fling positions to dp, flips pages, tells
 * TourCountAdapter the new index and recolors the status bar from the page background. The close
 * button, a completed subscription, an OK result from SubscriptionActivity and a swipe onto the
 * last page without a trial all end in finishTour, which finishes and logs the tour event.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.TourCountAdapter;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.fragments.SubscriptionFragmentListener;
import net.ralnera.vivo_chat.models.Subscription;
import net.ralnera.vivo_chat.services.SubscriptionManager;
import net.ralnera.vivo_chat.utils.OnFlipListener;
import net.ralnera.vivo_chat.widget.WrapContentLinearLayoutManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
@EActivity(R.layout.activity_tour)
public class TourActivity extends BaseActivity implements SubscriptionManager.SubscriptionManagerListener, SubscriptionFragmentListener {

    private static final String TAG = TourActivity.class.getSimpleName();
    @ViewById(R.id.tour_pages)
    RecyclerView tourPagesRecyclerView;

    @ViewById(R.id.tour_flipper)
    ViewFlipper tourFlipper;

    /**
     * Minimum horizontal travel in dp: the fling's x positions are divided by the density factor
     * before being compared with this.
     */
    private static final int SWIPE_MIN_DISTANCE_DPI = 5;
    /**
     * Compared with the absolute velocityX that GestureDetector passes, which is not converted to
     * dp.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 10;
    private ContextWrapper context;
    private GestureDetector detector;

    @Bean
    SubscriptionManager subscriptionManager;

    @ViewById(R.id.progress_wheel)
    View loadingView;

    private boolean userCanHaveTrial;

    @AfterViews
    void init() {
        loadingView.setVisibility(View.VISIBLE);
        tourPagesRecyclerView.setVisibility(View.GONE);
        tourFlipper.setVisibility(View.GONE);
        // The tour stays hidden until this request calls endGetSubscription back.
        subscriptionManager.getSubscriptionFromCacheOrFetchAsync(this);
        this.context = this;
        // The adapter is given the flipper and also acts as the flip listener for the swipe
        // detector, so the indicators follow each page change.
        TourCountAdapter tourCountAdapter = new TourCountAdapter(this, tourFlipper);
        tourPagesRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        layoutManager .setOrientation(LinearLayoutManager.HORIZONTAL);
        detector = new GestureDetector(this, new SwipeGestureDetector(tourCountAdapter));
        tourPagesRecyclerView.setLayoutManager(layoutManager);
        tourPagesRecyclerView.setAdapter(tourCountAdapter);
    }

    @Touch(R.id.tour_flipper)
    boolean tourTouched(MotionEvent event) {
        // Returning true consumes every touch, so the detector receives the whole gesture from its
        // first down event, which a fling needs.
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    @UiThread
    public void endGetSubscription(Subscription subscription, boolean userCanHaveTrial, Exception e) {
        // Only the trial flag is kept; the tour is revealed whether or not the fetch failed.
        this.userCanHaveTrial = userCanHaveTrial;
        loadingView.setVisibility(View.GONE);
        tourPagesRecyclerView.setVisibility(View.VISIBLE);
        tourFlipper.setVisibility(View.VISIBLE);
    }

    @OnActivityResult(SubscriptionActivity.SUBSCRIBE_REQUEST_CODE)
    void onSubscribeResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            finishTour();
        }
    }

    @Override
    public void userDidSubscribeSuccessful() {
        finishTour();
    }

    @Override
    @Click(R.id.tour_close)
    public void userClickCancelButton() {
        finishTour();
    }

    private void finishTour() {
        finish();
        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.TOUR);
    }

    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {        //Listener para detetar gestos
        private final OnFlipListener flipListener;
        private final float displayDpiFactor;

        SwipeGestureDetector(OnFlipListener flipListener) {
            this.flipListener = flipListener;
            // densityDpi / 160 gives pixels per dp; at 480 dpi the factor is 3.0, so 30 px of
            // travel counts as 10 dp.
            displayDpiFactor = Resources.getSystem().getDisplayMetrics().densityDpi / 160F;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;                    //Se indica se já foi consumido
            float firstMotionDpiX = e1.getX() / displayDpiFactor;
            float secondMotionDpiX = e2.getX() / displayDpiFactor;
            try {
                // right to left swipe
                if (firstMotionDpiX - secondMotionDpiX > SWIPE_MIN_DISTANCE_DPI && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // This is true when the next page would be the last one. With 4 pages and page
                    // 2 showing, 2 + 1 == 4 - 1, so a user without a trial leaves the tour instead
                    // of seeing that page.
                    if (tourFlipper.getDisplayedChild() + 1 == tourFlipper.getChildCount() - 1 && !userCanHaveTrial) {//Shouldn't been shown.
                        finishTour();
                        tourFlipper.stopFlipping();
                    }
                    else {
                        // On the last page nothing flips, but the fling is still reported as
                        // handled.
                        if (tourFlipper.getDisplayedChild() + 1 < tourFlipper.getChildCount()) {     //Verfica se tem pelo menos mais 1 slide à frente
                            tourFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.left_in));            //Animação para a esquerda
                            tourFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.left_out));          //Animação para a esquerda
                            tourFlipper.showNext();
                            triggerOnFlip();                                                                   //Trigger listener
                        }
                        handled = true;
                    }
                }
                else if (secondMotionDpiX - firstMotionDpiX > SWIPE_MIN_DISTANCE_DPI && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (tourFlipper.getDisplayedChild() > 0) {                                  //Verifica se existe algum slide anterior
                        tourFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.right_in));        //Animação para a direita
                        tourFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.right_out));      //Animação para a direita
                        tourFlipper.showPrevious();
                        triggerOnFlip();
                    }
                    handled = true;
                }
            }
            catch (Exception e) {
                // Any failure while flipping is logged, and the fling is reported as not handled.
                Log.e(TAG, "Failure on gesture handling", e);
            }
            return handled;
        }


        private void triggerOnFlip() {
            // Tells the listener the new index first, then recolors the status bar on API 21 and
            // above. The current page's background must be a ColorDrawable; anything else throws
            // and is caught in onFling.
            if (flipListener != null) {
                flipListener.onFlip(tourFlipper.getDisplayedChild());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View current = tourFlipper.getCurrentView();
                int color = ((ColorDrawable) current.getBackground()).getColor();
                changeStatusBarColor(color);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void changeStatusBarColor(int color) {
            TourActivity.this.getWindow().setStatusBarColor(color);
        }
    }
}
