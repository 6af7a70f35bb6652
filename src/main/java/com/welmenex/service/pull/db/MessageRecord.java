/*
 * Holds one message in plain public fields. They are filled either all at once by the full
 * constructor, or from the server's JSON by parse, which sets only the fields that the JSON
 * carries.
 */
package com.welmenex.service.pull.db;

import org.json.JSONObject;

/**
 * One row of the messages table.
 */
public final class MessageRecord {

    public int messageId;
    public String title;
    public String body;
    public String link;
    public String image;
    public String thumb;
    public String headline;
    public String survey;
    public String competition;
    public long receiveTime;
    /**
     * False for a new record; parse leaves it as it is.
     */
    public boolean read;

    public MessageRecord() {
    }

    public MessageRecord(int messageId, String title, String body, String link, String image,
                         String thumb, String headline, String survey, String competition,
                         long receiveTime, boolean read) {
        this.messageId = messageId;
        this.title = title;
        this.body = body;
        this.link = link;
        this.image = image;
        this.thumb = thumb;
        this.headline = headline;
        this.survey = survey;
        this.competition = competition;
        this.receiveTime = receiveTime;
        this.read = read;
    }

    /**
     * Reads the server's message keys, as PullMessage.parse does.
     */
    public final MessageRecord parse(JSONObject object) {
        // optInt and optString do not throw on a missing key: a missing id reads as 0, and a
        // missing text key gives the method's default rather than null.
        messageId = object.optInt("id");
        title = object.optString("title");
        body = object.optString("body_content");
        link = object.optString("link");
        image = object.optString("full_image");
        thumb = object.optString("thumb_image");
        // survey, competition, receiveTime and read are not read here and keep their earlier
        // values, so a reused record carries them over.
        headline = object.optString("headline");
        return this;
    }
}
