package net.ralnera.vivo_chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.ralnera.vivo_chat.activities.AuthenticationActivity_;
import net.ralnera.vivo_chat.activities.HelpActivity_;
import net.ralnera.vivo_chat.activities.NearbyPeopleActivity;
import net.ralnera.vivo_chat.activities.NearbyPeopleActivity_;
import net.ralnera.vivo_chat.activities.RoomActivity_;
import net.ralnera.vivo_chat.activities.SubscriptionActivity_;
import net.ralnera.vivo_chat.activities.SubscriptionStatusActivity_;
import net.ralnera.vivo_chat.activities.TourActivity_;
import net.ralnera.vivo_chat.fragments.CategoriesFragment_;
import net.ralnera.vivo_chat.fragments.SubscriptionFragment_;
import net.ralnera.vivo_chat.fragments.SubscriptionStatusFragment_;
import net.ralnera.vivo_chat.fragments.TrialOfferFragment_;
import net.ralnera.vivo_chat.models.Subscription;
import net.ralnera.vivo_chat.models.Subscription.SubscriptionStatus;
import net.ralnera.vivo_chat.services.SubscriptionManager;
import net.ralnera.vivo_chat.services.SubscriptionManager_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

import standin.CarrierApi;
import standin.ChatApi;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Subscriptions: the state, the plans, the tour and trial offer, the status screen, the paid-only gates. */
@RunWith(StandInRunner.class)
public class SubscriptionTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long MINUTE = 60 * 1000L;
    private StandInServer server;
    private ChatPreferences_ preferences;
    private String roomName;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        preferences = new ChatPreferences_(RuntimeEnvironment.getApplication());
    }

    /** Moves the app's cached subscription back in time. */
    private static void ageCache(long millis) throws Exception {
        Field field = SubscriptionManager.class.getDeclaredField("subscriptionCache");
        field.setAccessible(true);
        Object cache = field.get(null);
        Field updated = cache.getClass().getDeclaredField("lastUpdated");
        updated.setAccessible(true);
        updated.set(cache, new Date(((Date) updated.get(cache)).getTime() - millis));
    }

    /** Puts a weekly subscription for the line in the carrier's store, as only a test may. */
    private CarrierApi.Subscription subscription(String phone, boolean renews, boolean pending, long next) {
        CarrierApi.Subscription s = new CarrierApi.Subscription();
        s.idSubscription = 9000;
        s.idPackage = 3613;
        s.isTrial = false;
        s.isPending = pending;
        s.hasToRenew = renews;
        s.nextTransactionDate = next;
        server.carrier.subscriptions.put("55" + phone, s);
        return s;
    }

    private void paid(String phone) {
        subscription(phone, true, false, System.currentTimeMillis() + 7 * DAY);
    }

    private void ended(String phone) {
        subscription(phone, false, false, System.currentTimeMillis() - DAY);
    }

    /** The signed-in user's main screen, its session made and the categories asked for. */
    private FragmentActivity mainScreen(String phone) {
        preferences.phoneNumber().put(phone);
        FragmentActivity main = (FragmentActivity) Screens.launch();
        Screens.waitUntil(() -> content(main) instanceof CategoriesFragment_);
        return main;
    }

    private static Fragment content(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The next screen, once it shows a fragment of the type. */
    private static Activity nextShowing(Activity from, Class<?> type) {
        Activity next = Screens.next(from);
        Screens.waitUntil(() -> type.isInstance(content(next)));
        return next;
    }

    private static Activity start(Class<? extends Activity> type) {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The drawer's "Minha assinatura" row. */
    private static Activity mySubscription(Activity main, Class<?> showing) {
        ((RecyclerView) main.findViewById(R.id.drawer_list)).findViewHolderForAdapterPosition(2).itemView.performClick();
        Activity next = nextShowing(main, showing);
        assertTrue(next instanceof SubscriptionStatusActivity_);
        return next;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void waitForToast(Activity activity, int text) {
        Screens.waitUntil(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.subscription_status)).getText().toString();
    }

    /** The system's part when a screen started for result ends: its result goes to the caller. */
    private static void returnResult(Activity caller, Activity called) {
        assertTrue(called.isFinishing());
        ShadowActivity shadow = Screens.activity(called);
        Screens.activity(caller).receiveResult(called.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void subscriptionStateIsFetchedCachedAndTurnedIntoAStatus() throws Exception {
        String phone = "61966060001";
        Activity main = mainScreen(phone);
        // No subscription (404): the trial check answers, and a line that never subscribed may try.
        mySubscription(main, TrialOfferFragment_.class);

        // For two minutes the cached answer stands, though the carrier's state has changed.
        paid(phone);
        mySubscription(main, TrialOfferFragment_.class);
        ageCache(3 * MINUTE);
        assertNotNull(SubscriptionManager_.getInstance_(main).getSubscriptionFromCache());
        Activity status = mySubscription(main, SubscriptionStatusFragment_.class);
        assertEquals("Assinatura ativa", status(status));
        assertTrue(Screens.texts(status).contains("Plano Semanal: R$ 2.99"));
        // The other reading of the cache keeps an answer for thirty minutes.
        ageCache(29 * MINUTE);
        assertNotNull(SubscriptionManager_.getInstance_(main).getSubscriptionFromCache());
        ageCache(2 * MINUTE);
        assertNull(SubscriptionManager_.getInstance_(main).getSubscriptionFromCache());
    }

    @Test
    public void statusRules() {
        Subscription s = new Subscription();
        s.hasToRenew = true;
        s.isPending = true;
        s.isTrial = true;
        assertEquals(SubscriptionStatus.PENDING, s.getStatus());
        assertFalse(s.isAvaibleToTalk());
        s.isPending = false;
        assertEquals(SubscriptionStatus.TRIAL, s.getStatus());
        assertTrue(s.isAvaibleToTalk());
        s.isTrial = false;
        assertEquals(SubscriptionStatus.ACTIVE, s.getStatus());
        assertTrue(s.isAvaibleToTalk());
        s.hasToRenew = false;
        assertEquals(SubscriptionStatus.CANCELLED_LEFT_DAYS, s.getStatus());
        s.nextTransactionDate = new Date(System.currentTimeMillis() + DAY);
        assertEquals(SubscriptionStatus.CANCELLED_LEFT_DAYS, s.getStatus());
        assertTrue(s.isAvaibleToTalk());
        s.nextTransactionDate = new Date(System.currentTimeMillis() - DAY);
        assertEquals(SubscriptionStatus.CANCELLED, s.getStatus());
        assertFalse(s.isAvaibleToTalk());
    }

    @Test
    public void choosePlanSubscribesAndStaysPending() throws Exception {
        String phone = "61966060002";
        ended(phone);
        preferences.phoneNumber().put(phone);
        // The screen the gates open: a line that had a subscription gets no trial, the plans show
        // without the trial notices.
        Activity plans = start(SubscriptionActivity_.class);
        Screens.waitUntil(() -> content(plans) instanceof SubscriptionFragment_);
        assertEquals(plans.getString(R.string.choose_plan), plans.getTitle().toString());
        assertFalse(shown(plans, R.id.weekly_free) || shown(plans, R.id.monthly_free));

        click(plans, R.id.one_month_subscription_button);
        waitForToast(plans, R.string.subscription_confirmed);
        assertTrue(plans.isFinishing());
        assertEquals(Activity.RESULT_OK, Screens.activity(plans).getResultCode());
        assertFalse(preferences.tryingSubscribe().get());
        CarrierApi.Subscription made = server.carrier.subscriptions.get("55" + phone);
        assertEquals(Integer.valueOf(3376), made.idPackage);
        assertTrue(made.isPending);
        Activity pending = start(SubscriptionActivity_.class);
        Screens.waitUntil(() -> content(pending) instanceof SubscriptionStatusFragment_);
        assertEquals("Cobrança pendente", status(pending));

        // Paid and renewing, the line can't subscribe again: the carrier refuses, the plans stay.
        paid(phone);
        ageCache(3 * MINUTE);
        Activity refused = start(SubscriptionActivity_.class);
        Screens.waitUntil(() -> content(refused) instanceof SubscriptionFragment_);
        click(refused, R.id.one_week_subscription_button);
        waitForToast(refused, R.string.error_subscribe);
        assertFalse(refused.isFinishing());
        assertTrue(refused.findViewById(R.id.one_week_subscription_button).isClickable());
        assertFalse(preferences.tryingSubscribe().get());

        // While a subscribe is being processed the screen closes at once.
        preferences.tryingSubscribe().put(true);
        Activity busy = start(SubscriptionActivity_.class);
        assertTrue(busy.isFinishing());
        assertEquals(busy.getString(R.string.processingSubscription), ShadowToast.getTextOfLatestToast());
    }

    private static void swipe(Activity tour, float fromX, float toX) {
        View flipper = tour.findViewById(R.id.tour_flipper);
        long t = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    private static void swipeLeft(Activity tour, int times) {
        for (int i = 0; i < times; i++) {
            swipe(tour, 300, 50);
        }
    }

    private static int slide(Activity tour) {
        return ((ViewFlipper) tour.findViewById(R.id.tour_flipper)).getDisplayedChild();
    }

    private static Object dot(Activity tour, int position) {
        RecyclerView dots = (RecyclerView) tour.findViewById(R.id.tour_pages);
        return dots.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.page_number).getBackground().getConstantState();
    }

    /** The tour, once the subscription answer has let its slides show. */
    private static Activity tourFrom(Activity from) {
        Activity tour = Screens.next(from);
        assertTrue(tour instanceof TourActivity_);
        Screens.waitUntil(() -> shown(tour, R.id.tour_flipper) && !shown(tour, R.id.progress_wheel));
        return tour;
    }

    @Test
    public void tourAfterFirstSignInAndTrialOffer() {
        String phone = "61966060003";
        // The first launch sends the new user to sign in; signed in, the main screen shows the tour.
        assertTrue(Screens.next(Screens.launch()) instanceof AuthenticationActivity_);
        Activity tour = tourFrom(mainScreen(phone));
        assertEquals(4, ((RecyclerView) tour.findViewById(R.id.tour_pages)).getAdapter().getItemCount());
        swipeLeft(tour, 2);
        swipe(tour, 50, 300);
        assertEquals(1, slide(tour));
        swipeLeft(tour, 2);
        assertEquals(3, slide(tour));
        Screens.waitUntil(() -> dot(tour, 3).equals(tour.getDrawable(R.drawable.page_indicator_background_horver).getConstantState()));
        assertEquals(tour.getDrawable(R.drawable.page_indicator_background).getConstantState(), dot(tour, 1));
        // The last slide offers the trial; "all plans" opens the plans with the trial notices.
        click(tour, R.id.all_packages_button);
        assertTrue(tour.isFinishing());
        Activity plans = nextShowing(tour, SubscriptionFragment_.class);
        assertTrue(plans instanceof SubscriptionStatusActivity_);
        assertTrue(shown(plans, R.id.weekly_free) && shown(plans, R.id.monthly_free));
        // Shown once: the next launch goes straight to the main screen.
        mainScreen(phone);
        assertNull(Screens.nextIntent());

        // From Help: "skip" ends the tour.
        Activity help = start(HelpActivity_.class);
        click(help, R.id.tour_button);
        Activity skipped = tourFrom(help);
        swipeLeft(skipped, 3);
        click(skipped, R.id.skip_trial_button);
        assertTrue(skipped.isFinishing());

        // The trial request subscribes the weekly plan, which the carrier leaves pending.
        click(help, R.id.tour_button);
        Activity trial = tourFrom(help);
        swipeLeft(trial, 3);
        click(trial, R.id.tryNowButton);
        waitForToast(trial, R.string.subscription_confirmed);
        assertTrue(trial.isFinishing());
        CarrierApi.Subscription made = server.carrier.subscriptions.get("55" + phone);
        assertEquals(Integer.valueOf(3613), made.idPackage);
        assertTrue(made.isPending);

        // No trial now: the swipe to the offer ends the tour instead.
        click(help, R.id.tour_button);
        Activity noTrial = tourFrom(help);
        swipeLeft(noTrial, 2);
        assertFalse(noTrial.isFinishing());
        swipeLeft(noTrial, 1);
        assertTrue(noTrial.isFinishing());
        assertEquals(2, slide(noTrial));
    }

    @Test
    public void statusScreenCancelReactivateRetryChargeRecharge() throws Exception {
        String phone = "61966060004";
        paid(phone);
        Activity main = mainScreen(phone);
        Activity active = mySubscription(main, SubscriptionStatusFragment_.class);
        assertEquals(active.getString(R.string.subscription), active.getTitle().toString());
        assertEquals("Assinatura ativa", status(active));
        assertFalse(shown(active, R.id.reactivate_subscription_button) || shown(active, R.id.retry_charge_button));

        // Cancel, once confirmed: the subscription stops renewing and keeps its paid days.
        click(active, R.id.cancel_subscription_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> status(active).equals("Assinatura cancelada, ainda válida"));
        assertFalse(server.carrier.subscriptions.get("55" + phone).hasToRenew);
        assertFalse(shown(active, R.id.cancel_subscription_button));
        click(active, R.id.reactivate_subscription_button);
        Screens.waitUntil(() -> status(active).equals("Assinatura ativa"));
        assertTrue(server.carrier.subscriptions.get("55" + phone).hasToRenew);

        // Its days run out: the plans are offered again, and a new subscription stays pending.
        ended(phone);
        ageCache(3 * MINUTE);
        Activity ended = mySubscription(main, SubscriptionStatusFragment_.class);
        assertEquals("Assinatura encerrada", status(ended));
        click(ended, R.id.choose_plan_button);
        Screens.waitUntil(() -> content(ended) instanceof SubscriptionFragment_);
        click(ended, R.id.one_week_subscription_button);
        Screens.waitUntil(ended::isFinishing);

        // Pending: the charge, tried again, fails again; recharging opens the carrier's site.
        Activity pending = mySubscription(main, SubscriptionStatusFragment_.class);
        assertEquals("Cobrança pendente", status(pending));
        assertTrue(shown(pending, R.id.retry_charge_button) && shown(pending, R.id.recharge_button));
        CarrierApi.Subscription charged = server.carrier.subscriptions.get("55" + phone);
        long before = charged.lastTransactionDate;
        Thread.sleep(5);
        click(pending, R.id.retry_charge_button);
        Screens.waitUntil(() -> charged.lastTransactionDate != before && SubscriptionManager_.getInstance_(main)
                .getSubscriptionFromCache().first.lastTransactionDate.getTime() == charged.lastTransactionDate);
        Thread.sleep(200);
        Screens.waitUntil(() -> true);
        assertEquals("Cobrança pendente", status(pending));
        assertFalse(pending.isFinishing());
        click(pending, R.id.recharge_button);
        Intent site = Screens.activity(pending).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Constants.URL_WEB_RECHARGE_VIVO_SITE, site.getDataString());
    }

    /** A room of the chat category with places. */
    private Intent room() {
        preferences.keepAccountInformation().put(true);
        synchronized (server.chat) {
            for (ChatApi.Room room : server.chat.rooms.values()) {
                if (room.idCategory == 2 && room.globalSessionCountLimit > 3) {
                    roomName = room.name;
                    return RoomActivity_.intent(RuntimeEnvironment.getApplication()).roomId(room.idRoom).categoryId(2).get();
                }
            }
        }
        throw new AssertionError("no room");
    }

    @Test
    public void unpaidUserStaysGated() throws Exception {
        // The main screen: an ended subscription is unpaid, the server answers 402, the plans open.
        String phone = "61966060005";
        ended(phone);
        Activity main = mainScreen(phone);
        Activity gate = nextShowing(main, SubscriptionFragment_.class);
        assertTrue(gate instanceof SubscriptionActivity_);
        click(gate, R.id.one_week_subscription_button);
        Screens.waitUntil(gate::isFinishing);
        // A subscribed result makes the session again; still unpaid, the server gates it again.
        returnResult(main, gate);
        Activity again = nextShowing(main, SubscriptionStatusFragment_.class);
        assertTrue(again instanceof SubscriptionActivity_);
        assertEquals("Cobrança pendente", status(again));

        // A room: the join is refused with 402, which opens the subscription screen.
        Activity room = Screens.start(room());
        assertTrue(nextShowing(room, SubscriptionStatusFragment_.class) instanceof SubscriptionActivity_);

        // Nearby people: the screen's own check sends the unpaid user to the subscription screen.
        Activity nearby = start(NearbyPeopleActivity_.class);
        assertTrue(nextShowing(nearby, SubscriptionStatusFragment_.class) instanceof SubscriptionActivity_);
    }

    @Test
    public void paidUserPasses() throws Exception {
        String phone = "61966060006";
        preferences.phoneNumber().put(phone);
        // A line without subscription can't talk: the room's join answers 402, the trial is offered.
        Activity room = Screens.start(room());
        Activity gate = nextShowing(room, TrialOfferFragment_.class);
        assertTrue(gate instanceof SubscriptionActivity_);
        click(gate, R.id.tryNowButton);
        Screens.waitUntil(gate::isFinishing);
        // The carrier's charge succeeds, as only a test may make it: the join, tried again, passes.
        paid(phone);
        returnResult(room, gate);
        Screens.waitUntil(() -> roomName.equals(room.getTitle().toString()));

        // The main screen's categories and nearby people's own check let the paid user through.
        FragmentActivity main = mainScreen(phone);
        Screens.waitUntil(() -> ((RecyclerView) main.findViewById(R.id.list)).getAdapter() != null);
        // The answer cached before the payment is older than any window by now.
        ageCache(31 * MINUTE);
        Activity nearby = start(NearbyPeopleActivity_.class);
        Field canInvite = NearbyPeopleActivity.class.getDeclaredField("canInvitePeople");
        canInvite.setAccessible(true);
        Screens.waitUntil(() -> {
            try {
                return canInvite.getBoolean(nearby);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        assertNull(Screens.nextIntent());
    }
}
