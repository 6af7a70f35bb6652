// Stand-in for the Crashlytics Answers analytics service: one kind of event.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String eventName) {
        // No null check, unlike the library.
        super(eventName);
    }
}
