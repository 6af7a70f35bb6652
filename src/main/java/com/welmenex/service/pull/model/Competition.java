/*
 * Competition model built from server JSON. parse fills the scalar fields and turns each object in
 * the questions array into a Question, skipping entries that are not objects.
 */
package com.welmenex.service.pull.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Competition {

    public int id;
    public String title;
    public String content;
    public List<Question> questions;

    Competition() {

    }

    public final Competition parse(JSONObject jsonCompetition) {
        // Missing keys give 0 or an empty string rather than failing.
        id = jsonCompetition.optInt("id");
        title = jsonCompetition.optString("title");
        content = jsonCompetition.optString("content");
        try {
            JSONArray jsonQuestions = jsonCompetition.optJSONArray("questions");
            // Without a questions array the field stays null, and MessageActivity then shows no
            // competition at all.
            if (jsonQuestions != null) {
                List<Question> questions = new ArrayList<>();
                for (int i = 0; i < jsonQuestions.length(); i++) {
                    Question question = new Question();
                    JSONObject jsonQuestion = jsonQuestions.optJSONObject(i);
                    if (jsonQuestion != null) {
                        question.parse(jsonQuestion);
                        questions.add(question);
                    }
                }
                this.questions = questions;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

}
