package net.ralnera.vivo_chat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import com.karumi.dexter.DexterActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;


/** Test helpers: launching as the launcher does, waiting for background work, reading a screen. */
public final class Screens {
    private static final Deque<Intent> pending = new ArrayDeque<>();
    private static Application pendingFor;

    private Screens() {
    }

    /** Starts the activity that the launcher's MAIN/LAUNCHER intent resolves to. */
    public static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name;
        return start(launcher.setClassName(RuntimeEnvironment.getApplication(), name));
    }

    /** Creates, starts and resumes the activity the intent names, the user granting what it asks. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        grantPermissions();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            pump();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the next activity the app started, waiting for it. */
    public static Activity next(Activity from) {
        final Intent[] intent = new Intent[1];
        waitUntil(() -> (intent[0] = nextIntent()) != null);
        return start(intent[0]);
    }

    /** The next activity intent the app started, or null. */
    public static Intent nextIntent() {
        pump();
        return pending.poll();
    }

    /**
     * Takes the activities the app started. Dexter's permission screen, which the system would
     * show, is run at once so that its request ends; the others wait in order for the test.
     */
    private static void pump() {
        Application application = RuntimeEnvironment.getApplication();
        if (application != pendingFor) {
            pending.clear();
            pendingFor = application;
        }
        ShadowApplication shadow = Shadow.extract(application);
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() == null) {
                // An implicit intent: the system starts the app's activity that declares its action, if any.
                intent.setComponent(intent.resolveActivity(application.getPackageManager()));
            }
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DexterActivity.class.getName())) {
                Robolectric.buildActivity(DexterActivity.class, intent).setup();
            } else {
                pending.add(intent);
            }
        }
    }

    private static void grantPermissions() {
        Application application = RuntimeEnvironment.getApplication();
        try {
            String[] permissions = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            ((ShadowApplication) Shadow.extract(application)).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity's shadow (Shadows.shadowOf needs newer Android classes than the API 25 jar has). */
    public static ShadowActivity activity(Activity activity) {
        return Shadow.extract(activity);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ((ShadowLooper) Shadow.extract(Looper.getMainLooper())).idle();
            pump();
            SystemHost.run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts the screen shows: its title, then every visible text view's text or hint. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        texts.add(String.valueOf(activity.getTitle()));
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
