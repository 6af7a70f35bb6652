/*
 * Shows one stored message, looked up by the messageId extra: its HTML body, full image and link
 * button, plus an optional competition and survey drawn as radio-button questions. onCreate reads
 * the row, rebuilds a PullMessage from it and builds the views. It then reports the view to the
 * server and marks the row read. Each question becomes a RadioGroup tagged with the question id,
 * whose buttons take the choice ids as view ids. onClick reads those tags and ids back to build
 * the JSON answers it sends.
 */
package com.welmenex.service.pull.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.welmenex.account.AccountUtils;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.core.Analytics;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Namaz.R;
import com.welmenex.service.ApiRequest;
import com.welmenex.service.notification.NotificationBuilder;
import com.welmenex.service.pull.db.MessageRecord;
import com.welmenex.service.pull.db.MessagesDatabase;
import com.welmenex.service.pull.model.Choice;
import com.welmenex.service.pull.model.Competition;
import com.welmenex.service.pull.model.PullMessage;
import com.welmenex.service.pull.model.Question;
import com.welmenex.service.pull.model.Survey;
import com.welmenex.utils.InstallationId;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BetterActivity implements View.OnClickListener,
        ApiRequest.Callback {

    // Tags this screen's requests and names it to analytics
    private static final String TAG_STRING = MessageActivity.class.getSimpleName();

    /**
     * Stays 0 when the extra is missing, which then matches only a row stored with message id 0.
     */
    private int messageId;
    /**
     * Assigned only when the row is found; onClick reads it, and onClick is wired only after that
     * point.
     */
    private PullMessage message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.messageId = extras.getInt("messageId");
        }
        // The same singleton helper that PullSyncJob writes through; it is opened here and closed
        // in the finally block.
        MessagesDatabase db = MessagesDatabase.getInstance(this);
        db.open();
        Cursor cursor = db.database.query(
                "messages",
                null,
                "message_id=?",
                new String[]{String.valueOf(messageId)}, null, null, null, null
        );
        if (cursor != null) {
            // If several rows share the message id, only the first one returned is shown.
            cursor.moveToFirst();
        }
        try {
            // Everything below needs a loaded message; without one the screen closes. Any
            // exception is logged, and the finally block still closes the cursor and the database.
            if (cursor != null && cursor.getCount() > 0) {
                // Columns are read by position in the order MessagesDatabase creates them. Column
                // 10 is receive_time, and column 11 is message_read, turned into a boolean.
                MessageRecord messageRecord = new MessageRecord(
                        cursor.getInt(1), // message id
                        cursor.getString(2), // title
                        cursor.getString(7), // body html
                        cursor.getString(6), // link
                        cursor.getString(5), // full image
                        cursor.getString(4), // thumb image
                        cursor.getString(3), // headline
                        cursor.getString(8), // survey
                        cursor.getString(9), // competition
                        cursor.getInt(10),
                        cursor.getInt(11) == 1
                );
                cursor.close();
                this.message = new PullMessage(messageRecord);
            } else {
                finish();
                return;
            }
            setTitle(this.message.title);
            // show body
            TextView body = (TextView) findViewById(R.id.message_body);
            body.setText(Html.fromHtml(this.message.body));
            body.setMovementMethod(LinkMovementMethod.getInstance()); // for links
            // show full image
            Glide.with(this)
                    .load(this.message.fullImage)
                    .into((ImageView) findViewById(R.id.message_full_image));
            // make button
            findViewById(R.id.message_link_btn).setOnClickListener(this);
            LayoutInflater inflater = getLayoutInflater();
            // show competition
            Competition competition = message.competition;
            // A competition is shown only when it parsed a questions array. One without questions
            // stays hidden together with its submit button.
            List<Question> competitionQuestions = (competition != null) ? competition.questions : null;
            if (competitionQuestions != null) {
                TextView competitionTitle = (TextView) findViewById(R.id.message_competition_title);
                AppUtils.setTextOrHide(competitionTitle, competition.title);
                TextView competitionContent = (TextView) findViewById(R.id.message_competition_content);
                AppUtils.setTextOrHide(competitionContent, competition.content);
                ViewGroup competitionQuestionsLayout = (ViewGroup) findViewById(R.id.message_competition_questions);
                // Example: a competition with three questions adds three question layouts in list
                // order, and onClick later reads them back by child index in that same order.
                for (int i = 0; i < competitionQuestions.size(); i++) {
                    Question question = competitionQuestions.get(i);
                    addQuestion(competitionQuestionsLayout, inflater, question);
                }
                Button competitionSubmitBtn = (Button) findViewById(R.id.message_competition_submit);
                competitionSubmitBtn.setOnClickListener(this);
                // The parent of the questions layout is taken as the whole competition section, so
                // making it visible reveals the title, content, questions and submit button
                // together.
                View competitionContainer = (View) competitionQuestionsLayout.getParent();
                competitionContainer.setVisibility(View.VISIBLE);
            }
            // show survey
            Survey survey = message.survey;
            if (survey != null) {
                TextView surveyTitle = (TextView) findViewById(R.id.message_survey_title);
                AppUtils.setTextOrHide(surveyTitle, survey.title);
                ViewGroup surveyQuestionsLayout = (ViewGroup) findViewById(R.id.message_survey_questions);
                // A Survey is passed where a Question is expected, so it renders as a single
                // question with its own choices.
                addQuestion(surveyQuestionsLayout, inflater, survey);
                Button surveySubmitBtn = (Button) findViewById(R.id.message_survey_submit);
                surveySubmitBtn.setOnClickListener(this);
                View surveyContainer = (View) surveyQuestionsLayout.getParent();
                surveyContainer.setVisibility(View.VISIBLE);
            }
            // send the message id to the server
            Map<String, String> infoParams = new HashMap<>();
            // This report is sent on every successful open, including reopening a message that is
            // already read.
            infoParams.put("installation_id", InstallationId.getInstallationId(this));
            infoParams.put("message_id", String.valueOf(messageId));
            new ApiRequest(
                    this,
                    infoParams,
                    1,
                    this,
                    (byte) 0
            ).send(TAG_STRING);
            // mark as read
            ContentValues values = new ContentValues();
            // Marking read comes last, so a failure in any earlier step leaves the row unread, and
            // the list keeps showing it unfaded.
            values.put("message_read", 1);
            // messageId is an int, so the concatenated clause is always a plain number.
            db.database.update("messages", values, "message_id=" + messageId, null);
        } catch (Exception e) {
            // An error here is only logged. The activity stays open with whatever views were set
            // up before the failure.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            db.closeDatabase();
        }
    }

    private static void addQuestion(
            ViewGroup questionsLayout, LayoutInflater inflater, Question question) {
        // Inflated without a parent, so the container's layout params are copied onto it instead.
        ViewGroup questionLayout = (ViewGroup) inflater.inflate(R.layout.message_question, null);
        questionLayout.setLayoutParams(questionsLayout.getLayoutParams());
        TextView title = (TextView) questionLayout.findViewById(R.id.question_title);
        title.setText(question.content);
        RadioGroup choices = (RadioGroup) questionLayout.findViewById(R.id.question_choices);
        // The tag carries the question id into onClick, which puts it into each answer as
        // question_id.
        choices.setTag(question.id);
        if (question.choices != null) {
            Choice choice;
            RadioButton choiceRadioButton;
            for (int i = 0; i < question.choices.size(); i++) {
                choice = question.choices.get(i);
                choiceRadioButton = (RadioButton) inflater.inflate(R.layout.message_question_choice, null);
                choiceRadioButton.setLayoutParams(questionsLayout.getLayoutParams());
                choiceRadioButton.setText(choice.text);
                // Using the choice id as the view id lets getCheckedRadioButtonId return the
                // chosen choice id directly. With nothing selected it returns -1, which onClick
                // treats as unanswered.
                choiceRadioButton.setId(choice.id);
                choices.addView(choiceRadioButton);
            }
        }
        questionsLayout.addView(questionLayout);
    }

    /**
     * A successful view report or answer submission leaves the screen unchanged.
     */
    @Override
    public final void onSuccess(JSONObject response) {

    }

    @Override
    public final boolean onError() {
        return false;
    }

    @Override
    public final boolean isHandled(int requestId) {
        // Requests 4 and 5 (the survey and competition results) show the no-internet toast.
        // Returning true reports every request as handled.
        if (requestId == 4
                || requestId == 5) {
            showMessage(this, R.string.toast_no_internet, Toast.LENGTH_LONG, BetterActivity.MessageType.INFO);
        }
        return true;
    }

    @Override
    public void onClick(View clickedView) {
        int id = clickedView.getId();
        if (id == R.id.message_link_btn) {
            // The link button reuses the same broadcast intent a notification for this message
            // would carry.
            sendBroadcast(
                    NotificationBuilder.createIntent(this, message)
            );
        } else if (id == R.id.message_competition_submit) {
            Competition competition = message.competition;
            // Login is checked first, so a signed-out user is sent to the profile screen and
            // nothing is submitted.
            if ( ! ProfileHelper.isLoggedIn(this)) {
                ProfileHelper.startProfileActivity(
                        this, ProfileHelper.LoginReason.COMPETITION, 0
                );
                return;
            }
            if (competition == null || competition.questions == null) {
                return;
            }
            ViewGroup questionsLayout = (ViewGroup) findViewById(R.id.message_competition_questions);
            JSONObject result = new JSONObject();
            try {
                // The message and competition ids are sent as strings, while question and choice
                // ids go in as numbers.
                result.put("message_id", String.valueOf(message.id));
                result.put("competition_id", String.valueOf(competition.id));
                JSONArray choicesArray = new JSONArray();
                // Answers are collected in view order, and the first unanswered question cancels
                // the whole submission with an error toast.
                for (int i = 0; i < questionsLayout.getChildCount(); i++) {
                    View questionLayout = questionsLayout.getChildAt(i);
                    RadioGroup answersGroup = (RadioGroup) questionLayout.findViewById(R.id.question_choices);
                    JSONObject answerObject = new JSONObject();
                    answerObject.put("question_id", answersGroup.getTag());
                    int checkedRadioButtonId = answersGroup.getCheckedRadioButtonId();
                    if (checkedRadioButtonId < 0) {
                        showMessage(this, R.string.message_incomplete_answers_error,
                                Toast.LENGTH_LONG, BetterActivity.MessageType.ERROR);
                        return;
                    }
                    answerObject.put("choice_id", checkedRadioButtonId);
                    choicesArray.put(answerObject);
                }
                result.put("choices", choicesArray);
            } catch (JSONException e) {
                // A JSON error is logged, and the partly built result is still sent below.
                e.printStackTrace();
            }
            Map<String, String> params = new HashMap<>();
            params.put("installation_id", InstallationId.getInstallationId(this));
            params.put("string", result.toString());
            // Auth parameters are added to the request. Its 5 is the same number isHandled checks
            // before showing the failure toast.
            new ApiRequest(
                    this,
                    AccountUtils.addAuthParams(this, params),
                    5,
                    this
            ).send(TAG_STRING);
        } else if (id == R.id.message_survey_submit) {
            Survey survey = message.survey;
            if (survey == null) {
                return;
            }
            ViewGroup questionsLayout = (ViewGroup) findViewById(R.id.message_survey_questions);
            JSONObject result = new JSONObject();
            try {
                result.put("message_id", String.valueOf(message.id));
                result.put("survey_id", String.valueOf(survey.id));
                // A survey adds exactly one question layout, so only the first child is read.
                View questionLayout = questionsLayout.getChildAt(0);
                RadioGroup answersGroup = (RadioGroup) questionLayout.findViewById(R.id.question_choices);
                int checkedRadioButtonId = answersGroup.getCheckedRadioButtonId();
                if (checkedRadioButtonId < 0) {
                    showMessage(this, R.string.message_incomplete_answers_error,
                            Toast.LENGTH_LONG, BetterActivity.MessageType.ERROR);
                    return;
                }
                result.put("choice_id", checkedRadioButtonId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map<String, String> params = new HashMap<>();
            params.put("installation_id", InstallationId.getInstallationId(this));
            params.put("string", result.toString());
            // Its 4 is the number isHandled matches for a failed survey submission.
            new ApiRequest(
                    this,
                    AccountUtils.addAuthParams(this, params),
                    4,
                    this
            ).send(TAG_STRING);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tracking runs on every stop, so leaving and returning to the screen counts again.
        Analytics.trackScreen(this, TAG_STRING);
    }

}
