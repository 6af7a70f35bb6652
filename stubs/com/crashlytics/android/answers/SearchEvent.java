// Stand-in for the Crashlytics Answers analytics service: one kind of event.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {

    public SearchEvent() {
        super("search");
    }

    public SearchEvent putQuery(String query) {
        return put("query", query);
    }
}
