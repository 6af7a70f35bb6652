// Stand-in for the Crashlytics Answers analytics service (not served here): it keeps the events
// it is given instead of sending them.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Answers {

    private static final Answers instance = new Answers();
    private final List<AnswersEvent> events = Collections.synchronizedList(new ArrayList<AnswersEvent>());

    public static Answers getInstance() {
        // Always this instance; the library's comes from the Fabric kit started at launch.
        return instance;
    }

    public void logCustom(CustomEvent event) {
        events.add(event);
    }

    public void logSearch(SearchEvent event) {
        events.add(event);
    }

    public void logShare(ShareEvent event) {
        events.add(event);
    }

    public void logSignUp(SignUpEvent event) {
        events.add(event);
    }

    public void logLogin(LoginEvent event) {
        events.add(event);
    }
}
