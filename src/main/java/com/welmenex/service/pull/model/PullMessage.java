package com.welmenex.service.pull.model;

import com.welmenex.service.pull.db.MessageRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message built either from server JSON or from a stored row. survey and competition stay null
 * when absent.
 */
public class PullMessage {

    public int id;
    public String title;
    public String body; // html
    public String link;
    public String fullImage;
    public String thumbImage;
    public String headline;
    public Survey survey;
    public Competition competition;

    public PullMessage() {

    }

    public PullMessage(MessageRecord record) {
        id = record.messageId;
        title = record.title;
        body = record.body;
        link = record.link;
        fullImage = record.image;
        thumbImage = record.thumb;
        headline = record.headline;
        try {
            // A stored survey that is absent (a null column) or fails to parse leaves survey null.
            // The competition is still attempted separately.
            JSONObject jsonSurvey = new JSONObject(record.survey);
            survey = new Survey().parseSurvey(jsonSurvey);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonCompetition = new JSONObject(record.competition);
            competition = new Competition().parse(jsonCompetition);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public final PullMessage parse(JSONObject object) {
        id = object.optInt("id");
        title = object.optString("title");
        // The server key is "body_content", while the stored column is "body".
        body = object.optString("body_content");
        link = object.optString("link");
        fullImage = object.optString("full_image");
        thumbImage = object.optString("thumb_image");
        headline = object.optString("headline");
        // A Survey or Competition is only created when its key holds an object, so absent or null
        // ones remain null.
        if (object.optJSONObject("survey") != null) {
            survey = new Survey().parseSurvey(object.optJSONObject("survey"));
        }
        if (object.optJSONObject("competition") != null) {
            competition = new Competition().parse(object.optJSONObject("competition"));
        }
        return this;
    }

}
