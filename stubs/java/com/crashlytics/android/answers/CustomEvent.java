// Stand-in for Answers' com.crashlytics.android.answers.CustomEvent: a named event.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String eventName;

    /**
     * This stub keeps a null name, unlike the real Answers CustomEvent, which throws
     * NullPointerException for it.
     */
    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName + attributes;
    }
}
