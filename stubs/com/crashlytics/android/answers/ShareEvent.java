// Stand-in for the Crashlytics Answers analytics service: one kind of event.
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {

    public ShareEvent() {
        super("share");
    }

    public ShareEvent putContentName(String name) {
        return put("contentName", name);
    }

    public ShareEvent putContentType(String type) {
        return put("contentType", type);
    }

    public ShareEvent putContentId(String id) {
        return put("contentId", id);
    }
}
