package net.ralnera.vivo_chat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import net.ralnera.vivo_chat.services.SubscriptionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import standin.CarrierApi;
import standin.StandInServer;

/** A signed-in user of the app, and the system around it. */
final class Users {
    private Users() {
    }

    /** The main screen of a user signed in earlier with that number, once Iris knows the nickname. */
    static Activity signedIn(StandInServer server, String phoneNumber, boolean paid) {
        if (paid) {
            paid(server, phoneNumber);
        }
        ChatPreferences_ preferences = new ChatPreferences_(RuntimeEnvironment.getApplication());
        preferences.phoneNumber().put(phoneNumber);
        Activity main = Screens.launch();
        // The app is the one in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = main.getComponentName();
        Shadow.<ShadowActivityManager>extract(main.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        Screens.waitUntil(() -> !preferences.userName().get().isEmpty()
                && server.iris.aliases.containsKey(IrisPeer.user(preferences.userName().get()).toString()));
        try {
            // The last test's app may have cached its subscription after the process state was reset.
            Field cache = SubscriptionManager.class.getDeclaredField("subscriptionCache");
            cache.setAccessible(true);
            Constructor<?> empty = cache.getType().getDeclaredConstructor();
            empty.setAccessible(true);
            cache.set(null, empty.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return main;
    }

    /** Makes the line's subscription a paid one, as the carrier would after a charge. */
    static void paid(StandInServer server, String phoneNumber) {
        CarrierApi.Subscription subscription = new CarrierApi.Subscription();
        subscription.idPackage = 3376;
        subscription.hasToRenew = true;
        subscription.isPending = false;
        subscription.isTrial = false;
        server.carrier.subscriptions.put("55" + phoneNumber, subscription);
    }

    /** The profile screen, from the drawer's first row. */
    static Activity profile(Activity main) {
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        Screens.waitUntil(() -> drawer.getChildCount() > 0);
        drawer.getChildAt(0).performClick();
        return Screens.next(main);
    }

    /** The intents screens were started with, as they were: a screen may change its own. */
    private static final Map<Activity, Intent> startedWith = new WeakHashMap<>();

    /** The next activity intent the app started, waiting for it. */
    static Intent started() {
        Intent[] intent = new Intent[1];
        Screens.waitUntil(() -> (intent[0] = Screens.nextIntent()) != null);
        return intent[0];
    }

    /** Starts the next screen the app started, waiting for it. */
    static Activity next() {
        Intent intent = started();
        Activity screen = Screens.start(new Intent(intent));
        startedWith.put(screen, intent);
        return screen;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Activity finished) {
        Screens.waitUntil(finished::isFinishing);
        Intent started = startedWith.containsKey(finished) ? startedWith.get(finished) : finished.getIntent();
        Screens.activity(caller).receiveResult(started, Screens.activity(finished).getResultCode(),
                Screens.activity(finished).getResultIntent());
        Screens.waitUntil(() -> true);
    }

    static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Screens.waitUntil(() -> true);
    }
}
