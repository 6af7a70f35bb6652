/*
 * Parses the question with the inherited parse, then adds the title from the same JSON object, and
 * returns itself.
 */
package com.welmenex.service.pull.model;

import org.json.JSONObject;

/**
 * A survey is one question with a title; MessageActivity shows it as a question.
 */
public final class Survey extends Question {

    public String title;

    public final Survey parseSurvey(JSONObject jsonSurvey) {
        parse(jsonSurvey);
        title = jsonSurvey.optString("title");
        return this;
    }
}
