// Stand-in for Answers' com.crashlytics.android.answers.LoginEvent.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {

    public LoginEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
