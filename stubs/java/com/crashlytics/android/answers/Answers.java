// Stand-in for Answers' com.crashlytics.android.answers.Answers: every event is written to the log.
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Events only reach the log here, while the real Answers kit uploads them to Fabric's Answers
 * service.
 */
public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    private void log(String kind, AnswersEvent<?> event) {
        Log.i(TAG, kind + ": " + event);
    }

    public void logSignUp(SignUpEvent event) {
        log("signUp", event);
    }

    public void logLogin(LoginEvent event) {
        log("login", event);
    }

    public void logPurchase(PurchaseEvent event) {
        log("purchase", event);
    }

    public void logCustom(CustomEvent event) {
        log("custom", event);
    }

    public void logContentView(ContentViewEvent event) {
        log("contentView", event);
    }
}
