/*
 * Walks a signed-in user through choosing and answering three security questions, one question per
 * instance of this screen, then registers the device and moves on to PIN creation. Each instance
 * gets the username, password, question number, remaining question pool and answers so far as
 * intent extras. On Next it starts a fresh instance with the chosen question removed and its
 * answer appended, until question 3. After the third answer it runs submitChallengeQuestions, then
 * fetchChallengeQuestions, then registerDeviceWithAnswer, each started from the previous call's
 * success callback. Any failure along that chain sends the user to the signed-out root screen.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChallengeAnswer;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChallengeQuestion;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChallengeQuestionAnswer;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetChallengeQuestionsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetChallengeQuestionsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.RegisterDeviceRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.RegisterDeviceResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetChallengeQuestionsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetChallengeQuestionsResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.payment.util.PaymentUtils;
import app.ui.AlertDialogFragment;
import service.ServiceCallback;
import service.ServiceExecutor;
import payment.Receipt2;

/**
 * Implements TextWatcher so both answer fields share one listener that revalidates on every edit.
 */
public class CreateSecurityQuestionActivity extends BaseSessionActivity implements TextWatcher {

    private static final String logTag = CreateSecurityQuestionActivity.class.getCanonicalName();

    private Button chooseButton;
    private TextView responseText;
    private TextView confirmText;
    private Button nextButton;

    /**
     * Index into questions of the chosen question; -1 means nothing is chosen yet, which keeps the
     * numbered placeholder label on chooseButton.
     */
    private int selectedIndex = -1;
    /**
     * 1-based position in the three-question sequence: values below 3 lead to another screen, and
     * 3 triggers submission.
     */
    private int currentQuestion = 1;
    /**
     * Answers from earlier screens plus, after Next, this one; null until the first answer is
     * parsed or added.
     */
    private ArrayList<ChallengeQuestionAnswer> answers;
    /**
     * Questions still open for choice; each answered question is removed so later screens cannot
     * offer it again.
     */
    private ArrayList<String> questions;
    /**
     * Set on the first accepted Next tap so a repeated tap cannot append a duplicate answer or
     * submit twice; restored from saved state.
     */
    private boolean submitting = false;

    private String username;
    private String password;

    /**
     * Serializes answers with the same keys parseAnswers reads, so the list can travel through
     * intent extras and saved state as a string; returns null if a put fails.
     */
    private JSONArray toAnswersJson(ArrayList<ChallengeQuestionAnswer> answers) {
        try {
            JSONArray array = new JSONArray();
            for (ChallengeQuestionAnswer answer:answers) {
                JSONObject obj = new JSONObject();
                obj.put("challenge_question", answer.Question);
                obj.put("challenge_answer", answer.Answer);
                array.put(obj);
            }
            return array;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as toAnswersJson but for the question pool, storing only the "challenge_question" key
     * per entry.
     */
    private JSONArray toQuestionsJson(ArrayList<String> questions) {
        try {
            JSONArray array = new JSONArray();
            for (String question:questions) {
                JSONObject obj = new JSONObject();
                obj.put("challenge_question", question);
                array.put(obj);
            }
            return array;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inverse of toAnswersJson; a null string, malformed JSON, or an entry missing either key
     * yields null rather than a partial list.
     */
    private ArrayList<ChallengeQuestionAnswer> parseAnswers(String jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(jsonArray);
            ArrayList<ChallengeQuestionAnswer> answers = new ArrayList<ChallengeQuestionAnswer>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                answers.add(new ChallengeQuestionAnswer(obj.getString("challenge_question"), obj.getString("challenge_answer")));
            }
            return answers;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inverse of toQuestionsJson; null, malformed JSON or a missing key yields null, which
     * onCreate replaces with the full resource list.
     */
    private ArrayList<String> parseQuestions(String jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(jsonArray);
            ArrayList<String> questions = new ArrayList<String>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                questions.add(obj.getString("challenge_question"));
            }
            return questions;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void loadSecurityQuestions() {
        // Wrapped in a new ArrayList because Arrays.asList is fixed-size, and onNextButtonClicked
        // later removes the chosen question from this list.
        questions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.security_questions_all)));
    }

    /**
     * Marks the user logged in before leaving; change_pin and the credentials go to
     * PinCreateActivity, and finish drops this screen from the back stack.
     */
    private void navigateToPinCreate() {
        PaymentUtils.setUserId(this.username);
        PaymentUtils.setLoggedIn(true);
        Intent intent = new Intent(this, PinCreateActivity.class);
        intent.putExtra("change_pin", true);
        intent.putExtra("username", this.username);
        intent.putExtra("password", this.password);
        startActivity(intent);
        finish();
    }

    private void showNoConnectionDialog2() {
        // The OK button leaves the flow for the signed-out root rather than letting the user retry
        // here.
        showAlertDialog(getResources().getString(R.string.dialog_no_connection), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStackRootSignedOut();
            }
        });
    }

    /**
     * Ignores indexes outside the pool, such as the -1 default from onActivityResult, leaving the
     * form locked; a valid index labels chooseButton with the question and unlocks both answer
     * fields.
     */
    private void selectQuestion(int which) {
        if ((which > -1) && (which < questions.size())) {
            selectedIndex = which;
            chooseButton.setText(questions.get(selectedIndex));
            responseText.setEnabled(true);
            responseText.requestFocus();
            confirmText.setEnabled(true);
        }
    }

    /**
     * Registers the device, sending the local answer whose text matches the question the server
     * returned.
     */
    private void registerDeviceWithAnswer(final ChallengeQuestion challengeQuestion) {
        if(PaymentUtils.isNetworkConnected(this)) {
            ServiceExecutor.execute(this, new ServiceCallback<RegisterDeviceResponse>() {
                @Override
                public RegisterDeviceResponse executeService() throws IOException {
                    RegisterDeviceRequest registerRequest = new RegisterDeviceRequest();
                    registerRequest.setUsername(username);
                    ChallengeAnswer challengeAnswer = null;
                    // Matches by question text because the server question carries an Id that
                    // local answers lack; if several match, the last one wins, and with no match
                    // the request carries no challenge answers.
                    for (ChallengeQuestionAnswer answer : answers) {
                        if (challengeQuestion.Question.equals(answer.Question))
                            challengeAnswer = new ChallengeAnswer(challengeQuestion.Id, answer.Answer);
                    }
                    if (challengeAnswer != null) {
                        registerRequest.setChallengeAnswers(new ChallengeAnswer[]{challengeAnswer});
                    }

                    return MerchantRestClient.getInstance().registerDevice(registerRequest);
                }

                @Override
                public void onSuccess(RegisterDeviceResponse result) {
                    // Result code 0 is success: the username and registration id are stored before
                    // moving on to PIN creation.
                    if (result.getResultCode() == 0) {
                        PaymentUtils.setUserId(username);
                        PaymentUtils.setDeviceId(result.getDeviceRegistrationId());
                        navigateToPinCreate();
                    } else {
                        showAlertDialog(result.getResult().getResultMessage(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openStackRootSignedOut();
                            }
                        });
                    }
                }

                @Override
                public void handleException(Exception exception) {
                    Log.e(getLogTag(), "Exception while processing RegisterDeviceResponse: " + exception.getLocalizedMessage(), exception);
                    PaymentUtils.showErrorDialogResource(CreateSecurityQuestionActivity.this, getSupportFragmentManager(), R.string.dialog_webservice_error);
                    openStackRootSignedOut();
                }
            });
        } else {
            showNoConnectionDialog2();
        }
    }

    /**
     * Called from validateResponses, so these events fire on every edit of either field, not once
     * per screen.
     */
    private void logConfirmationEvents(String response, String confirm, boolean valid) {
        // Record each completed field and whether the two responses match.
        if (!TextUtils.isEmpty(response)) {
            Receipt2 responseReceipt = new Receipt2("SecurityQuestionResponse", "SecurityQuestionResponse", "SecurityQuestionCompleted");
            TSYSApplication.getInstance().trackEvent(responseReceipt);
        }
        if (!TextUtils.isEmpty(confirm)) {
            Receipt2 confirmReceipt = new Receipt2("SecurityQuestionResponse", "SecurityQuestionResponse", "SecurityQuestionResponseConfirmationCompleted");
            TSYSApplication.getInstance().trackEvent(confirmReceipt);
        }
        Receipt2 receipt;
        if (valid) {
            receipt = new Receipt2("SecurityQuestionResponse", "SecurityQuestionResponse", "SecurityQuestionResponseConfirmCompletedCorrectly");
        }
        else {
            receipt = new Receipt2("SecurityQuestionResponse", "SecurityQuestionResponse", "SecurityQuestionIncorrect");
        }
        TSYSApplication.getInstance().trackEvent(receipt);
    }

     private static String getLogTag() {
        return logTag;
     }

    /**
     * Clears and locks the answer fields until selectQuestion enables them; nextButton stays off
     * until validateResponses passes.
     */
    private void resetForm() {
        selectedIndex = -1;
        responseText.setText(null);
        confirmText.setText(null);
        responseText.setEnabled(false);
        confirmText.setEnabled(false);
        nextButton.setEnabled(false);
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        // 211 is the request code onChooseButtonClicked uses when starting
        // ChooseSecurityQuestionActivity.
        switch (request) {
            case 211: {
                if (response == RESULT_OK)
                {
                    // The returned index follows the order of questions, since the chooser
                    // received that list as an array.
                    int which = data.getIntExtra("selected_question", -1);
                    selectQuestion(which);
                }
                break;
            }
        }
    }

    private void openStackRootSignedOut() {
        Intent stackRoot = new Intent(this, StackRootActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing StackRootActivity and removes the screens
        // above it; the signed_out extra marks the session as ended.
        stackRoot.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        stackRoot.putExtra("signed_out", true);
        startActivity(stackRoot);
        finish();
    }

    /**
     * Sends all three answers with the username and password; on success it does not register yet
     * but first fetches the stored questions so registration can answer one of them.
     */
    private void submitChallengeQuestions() {
        if(PaymentUtils.isNetworkConnected(this)) {
            ServiceExecutor.execute(this, new ServiceCallback<SetChallengeQuestionsResponse>() {
                @Override
                public SetChallengeQuestionsResponse executeService() throws IOException {
                    SetChallengeQuestionsRequest request = new SetChallengeQuestionsRequest();
                    request.setUsername(username);
                    request.setPassword(password);
                    // The array is sized to answers so toArray fills it in place rather than
                    // allocating a new one.
                    request.setChallengeQuestions(new ChallengeQuestionAnswer[answers.size()]);
                    answers.toArray(request.getChallengeQuestions());
                    return MerchantRestClient.getInstance().setChallengeQuestions(request);
                }

                @Override
                public void onSuccess(SetChallengeQuestionsResponse result) {
                    if (result.getResultCode() == 0) {
                        fetchChallengeQuestions();
                    } else {
                        // The error dialog is shown and the screen immediately leaves for the
                        // signed-out root.
                        showErrorDialog(result.getResult().getResultMessage());
                        openStackRootSignedOut();
                    }
                }

                @Override
                public void handleException(Exception exception) {
                    Log.e(getLogTag(), "Exception while processing RegisterDeviceResponse: " + exception.getLocalizedMessage(), exception);
                    PaymentUtils.showErrorDialogResource(CreateSecurityQuestionActivity.this, getSupportFragmentManager(), R.string.dialog_webservice_error);
                    openStackRootSignedOut();
                }
            });
        } else {
            showNoConnectionDialog2();
        }
    }

    private void showErrorDialog(String message) {
        showAlertDialog(message, null);
    }

    /**
     * Builds an error-titled dialog whose OK button runs callback; showErrorDialog passes null.
     */
    private void showAlertDialog(String message, View.OnClickListener callback) {
        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_error);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK, callback);
        builder.show(getSupportFragmentManager());
    }

    /**
     * Asks the server which questions are on file for username and registers the device using only
     * the first one returned.
     */
    private void fetchChallengeQuestions() {
        if(PaymentUtils.isNetworkConnected(this)) {
            ServiceExecutor.execute(this, new ServiceCallback<GetChallengeQuestionsResponse>() {
                @Override
                public GetChallengeQuestionsResponse executeService() throws IOException {
                    GetChallengeQuestionsRequest challengeRequest = new GetChallengeQuestionsRequest();
                    challengeRequest.setUsername(username);
                    return MerchantRestClient.getInstance().getChallengeQuestions(challengeRequest);
                }

                @Override
                public void onSuccess(GetChallengeQuestionsResponse result) {
                    if (result.getResultCode() == 0) {
                        if ((result.getChallengeQuestions() != null) && (result.getChallengeQuestions().length > 0)) {
                            registerDeviceWithAnswer(result.getChallengeQuestions()[0]);
                            return;
                        } else {
                            // An empty or missing list falls through to the signed-out redirect
                            // below, as does any nonzero result code.
                            showErrorDialog("Error Registering Device");
                        }
                    } else {
                        showErrorDialog(result.getResult().getResultMessage());
                    }
                    openStackRootSignedOut();
                }

                @Override
                public void handleException(Exception exception) {
                    Log.e(getLogTag(), "Exception while processing RegisterDeviceResponse: " + exception.getLocalizedMessage(), exception);
                    PaymentUtils.showErrorDialogResource(CreateSecurityQuestionActivity.this, getSupportFragmentManager(), R.string.dialog_webservice_error);
                    openStackRootSignedOut();
                }
            });
        } else {
            showNoConnectionDialog2();
        }
    }

    /**
     * Trims both fields and compares ignoring case: "Rex " and "rex" pass, while an empty response
     * fails even when the confirmation is also empty.
     */
    private boolean validateResponses() {
        String response = responseText.getText().toString().trim();
        String confirm = confirmText.getText().toString().trim();
        boolean valid = ((response.length() > 0) && (response.equalsIgnoreCase(confirm)));
        nextButton.setEnabled(valid);
        logConfirmationEvents(response, confirm, valid);
        return valid;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both answer fields share this watcher, so any edit to either re-runs validation and
        // updates nextButton.
        validateResponses();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_security_question);

        TSYSApplication.getInstance().trackScreen("SecurityQuestionResponse");

        chooseButton = (Button)findViewById(R.id.security_choose_button);
        responseText = (TextView)findViewById(R.id.security_response_text);
        confirmText = (TextView)findViewById(R.id.security_response_confirm_text);
        nextButton = (Button)findViewById(R.id.security_next_button);

        responseText.addTextChangedListener(this);
        confirmText.addTextChangedListener(this);

        Intent intent = getIntent();
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        currentQuestion = intent.getIntExtra("current_question", 1);
        // Intent extras are read first; a saved instance state below overrides them after a
        // recreation.
        questions = parseQuestions(intent.getStringExtra("questions"));
        answers = parseAnswers(intent.getStringExtra("answers"));

        // On a first launch, a missing or unparsable pool is replaced with the full resource list.
        if (savedInstanceState == null) {
            resetForm();
            if (questions == null) {
                loadSecurityQuestions();
            }
        } else {
            submitting = savedInstanceState.getBoolean("submitting", false);
            questions = parseQuestions(savedInstanceState.getString("questions"));
            answers = parseAnswers(savedInstanceState.getString("answers"));
            // When the pool was saved, the previous selection and Next state are restored;
            // otherwise the sequence restarts at question 1 with the full list, since answers are
            // saved only alongside questions.
            if (questions != null) {
                selectQuestion(savedInstanceState.getInt("selected_question"));
                validateResponses();
            } else {
                currentQuestion = 1;
                resetForm();
                loadSecurityQuestions();
            }
        }

        if (selectedIndex == -1) {
            // Shows the numbered placeholder; for example currentQuestion 2 fills the string
            // resource's format argument with 2.
            chooseButton.setText(getResources().getString(R.string.security_choose_button, currentQuestion));
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Copies the remaining pool into a String array extra; the index the chooser picks comes back
     * through onActivityResult.
     */
    public void onChooseButtonClicked(View view) {
        if (questions != null) {
            Intent intent = new Intent(this, ChooseSecurityQuestionActivity.class);
            intent.putExtra("question_number", currentQuestion);
            String[] q = new String[questions.size()];
            for (int i=0; i < q.length; i++) {
                q[i] = questions.get(i);
            }
            intent.putExtra("questions", q);
            startActivityForResult(intent, 211);
        } else {
            showErrorDialog(getResources().getString(R.string.security_questions_none_found_error));
        }
    }

    public void onNextButtonClicked(View v) {
        Receipt2 nextButtonReceipt = new Receipt2("SecurityQuestionResponse", "SecurityQuestionResponse", "NextButton");
        TSYSApplication.getInstance().trackEvent(nextButtonReceipt);

        // Revalidates before accepting, and the submitting flag then lets only the first tap
        // through.
        if (validateResponses()) {
            if (!submitting) {
                submitting = true;
                if (answers == null) {
                    answers = new ArrayList<ChallengeQuestionAnswer>();
                }
                // Stores the trimmed confirmation text, which equals the response apart from
                // letter case.
                answers.add(new ChallengeQuestionAnswer(questions.get(selectedIndex), confirmText.getText().toString().trim()));
                questions.remove(selectedIndex);
                // Questions 1 and 2 hand off to a fresh instance; with a pool of 10, for example,
                // the question 2 screen receives 9 choices and one answer. Question 3 submits from
                // this screen.
                if (currentQuestion < 3) {
                    Intent intent = new Intent(this, CreateSecurityQuestionActivity.class);
                    intent.putExtra("username", this.username);
                    intent.putExtra("password", this.password);
                    JSONArray questionsJson = toQuestionsJson(questions);
                    JSONArray answersJson = toAnswersJson(answers);
                    // If either list fails to serialize, neither extra is sent, and the next
                    // screen falls back to the full list with no prior answers.
                    if ((questionsJson != null) && (answersJson != null)) {
                        intent.putExtra("questions", questionsJson.toString());
                        intent.putExtra("answers", answersJson.toString());
                    }
                    intent.putExtra("current_question", currentQuestion + 1);
                    startActivity(intent);
                    finish();
                } else {
                    submitChallengeQuestions();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Questions are saved only when they serialize, and answers only alongside them, matching
        // the restore logic in onCreate.
        super.onSaveInstanceState(outState);
        outState.putInt("selected_question", selectedIndex);
        outState.putBoolean("submitting", submitting);
        JSONArray questionsJson = toQuestionsJson(questions);
        if (questionsJson != null) {
            outState.putString("questions", questionsJson.toString());
            if (answers != null) {
                JSONArray answersJson = toAnswersJson(answers);
                if (answersJson != null) {
                    outState.putString("answers", answersJson.toString());
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


}
