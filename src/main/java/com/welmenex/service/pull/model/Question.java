/*
 * Question model parsed from JSON: its id, its text, and a list of choices, each built from an
 * object with an id and a text.
 */
package com.welmenex.service.pull.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question {

    public int id;
    public String content;
    public List<Choice> choices;

    Question() {

    }

    public Question parse(JSONObject jsonQuestion) {
        id = jsonQuestion.optInt("id");
        content = jsonQuestion.optString("content");
        try {
            JSONArray jsonChoices = jsonQuestion.optJSONArray("choices");
            // Absent choices leave the list null. Entries that are not objects are skipped, so
            // positions in the list may differ from those in the JSON array.
            if (jsonChoices != null) {
                List<Choice> choices = new ArrayList<>();
                for (int i = 0; i < jsonChoices.length(); i++) {
                    Choice choice = new Choice();
                    JSONObject jsonChoice = jsonChoices.optJSONObject(i);
                    if (jsonChoice != null) {
                        // The choice id later becomes the radio button's view id, and that id is
                        // what gets sent back as the answer.
                        choice.id = jsonChoice.optInt("id");
                        choice.text = jsonChoice.optString("text");
                        choices.add(choice);
                    }
                }
                this.choices = choices;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

}
