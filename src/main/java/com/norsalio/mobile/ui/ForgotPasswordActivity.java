/*
 * Walks a user through answering challenge questions chosen at random, one question per screen,
 * and relaunches this activity for each next question. The username, attempt count,
 * remaining-question count, unused questions and collected answers travel between screens in
 * Intent extras. The first screen fetches the questions from the merchant service, and later
 * screens take them from the extras. When the last answer is entered, submitRecovery sends the
 * answers, and the result leads to a success dialog, a fresh retry, the account-locked screen or
 * web recovery. Progress icons show the position out of two or three questions.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChallengeAnswer;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChallengeQuestion;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ForgotPasswordRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ForgotPasswordResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetChallengeQuestionsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetChallengeQuestionsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.RegisterDeviceRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.RegisterDeviceResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import payment.Receipt2;
import app.ui.AlertDialogFragment;
import service.ServiceCallback;
import service.ServiceExecutor;
import app.payment.util.PaymentUtils;

public class ForgotPasswordActivity extends NavigationDrawerActivity {

	/**
	 * The question on screen, whose Id is paired with the typed answer; it stays null until
	 * pickRandomQuestion or onRestoreInstanceState sets it.
	 */
	private ChallengeQuestion currentQuestion;
	/**
	 * Answers still needed, counting the current one; it starts at maxQuestions, drops by one per
	 * submit, and the answers are sent when it reaches 0.
	 */
	private int questionsLeft;
	/**
	 * Answers gathered across screens and handed on through the "answer_list" extra; it is null on
	 * the first screen until submitAnswer creates it.
	 */
	private ArrayList<ChallengeAnswer> answerList;
	private String username;
	/**
	 * Full submissions made so far, carried across relaunches and raised just before each
	 * submission; the first failed submission makes it 1 and gives a retry, and the second makes
	 * it 2, which locks the account.
	 */
	private int attemptCount;
	private TextView questionTextView;
	private EditText answerEditText;
	private ImageView firstQuestionIcon;
	private ImageView secondQuestionIcon;
	private ImageView thirdQuestionIcon;
	private ImageView answerIcon;
	private View line1;
	private View line2;
	private Button nextButton;
	/**
	 * Questions not yet shown; each one shown is removed, so later screens in the same run never
	 * repeat a question.
	 */
	private ArrayList<ChallengeQuestion> questionList;
	/**
	 * Set by showWrongAnswer so that showDialog logs the OK click as "TryAgainButton" rather than
	 * "OkayButton"; that click clears it again.
	 */
	private boolean answerFailed;
	/**
	 * Runs one of two service calls, chosen by whether a device id is stored. An unregistered
	 * device first spends answerList[0] on registerDevice. It then drops that answer and calls
	 * this method again, which picks its branch afresh from getDeviceId().
	 */
	private void submitRecovery() {

		// The branch is chosen when the call is made, so the recursive call after registration
		// takes the forgotPassword branch.
		ServiceExecutor.execute(this, (PaymentUtils.getDeviceId() == null ? new ServiceCallback<RegisterDeviceResponse>() {

			@Override
			public RegisterDeviceResponse executeService() throws IOException {

				RegisterDeviceRequest registerDeviceRequest = new RegisterDeviceRequest();
				registerDeviceRequest.setUsername(username);
				// Registration uses only the first collected answer.
				registerDeviceRequest
						.setChallengeAnswers(new ChallengeAnswer[] { answerList
								.get(0) });
				return MerchantRestClient.getInstance().registerDevice(
						registerDeviceRequest);

			}

			@Override
			public void onSuccess(RegisterDeviceResponse result) {
				if (result.getResultCode() == 0) {
					PaymentUtils.setDeviceId(result
							.getDeviceRegistrationId());
					// Removing the spent answer leaves the rest for the recursive call, e.g. three
					// answers: one goes to registerDevice and two go to forgotPassword.
					answerList.remove(0);
					submitRecovery();
				} else {
					if (result.getResultCode() == 333 || (attemptCount >= 2)) {
						showAccountLocked(true);
					} else {
						showWrongAnswer();
					}
				}
			}

			@Override
			public void handleException(Exception e) {
				showServiceError(e);
			}
		} : new ServiceCallback<ForgotPasswordResponse>() {

			@Override
			public ForgotPasswordResponse executeService() throws IOException {
				final ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest();
				forgotPasswordRequest.setUsername(username);
				// After the registration branch this is the id stored by setDeviceId in that
				// branch's onSuccess.
				forgotPasswordRequest.setDeviceRegistrationId(PaymentUtils
						.getDeviceId());
				forgotPasswordRequest.setAnswers(answerList
						.toArray(new ChallengeAnswer[answerList.size()]));

				return MerchantRestClient.getInstance().forgotPassword(
						forgotPasswordRequest);
			}

			@Override
			public void onSuccess(final ForgotPasswordResponse result) {
				if (result.getResultCode() == 0) {
					showRecoverySuccess();
				} else {
					if (result.getResultCode() == 333 || (attemptCount >= 2)) {
						showAccountLocked(true);
					} else {
						showWrongAnswer();
					}
				}
			}

			@Override
			public void handleException(final Exception e) {
				showServiceError(e);
			}
		}));
	}

	/**
	 * Shows one random question and removes it from the pool. A null or empty pool shows an error,
	 * and its OK finishes the screen. The index is floor(random × size), which lies in 0..size-1;
	 * e.g. size 3 and random 0.7 give index 2.
	 */
	private void pickRandomQuestion() {
		if (questionList == null || questionList.size() == 0) {
			showErrorMessage(
					"Unable to get challenge questions from server",
					new Runnable() {
						public void run() {
							finish();
						}
					});
			return;
		}

		final int randomNum = (int) (Math.random() * questionList.size());
		ChallengeQuestion question = questionList.get(randomNum);
		currentQuestion = question;
		questionList.remove(randomNum);

		questionTextView.setText(question.Question);
	}

	/**
	 * Marks the first step as done and lights up the second one, which is how the screen looks
	 * while question 2 is shown.
	 */
	private void markFirstQuestionUnlocked() {

		line1.setBackgroundColor(ContextCompat.getColor(this,
				android.R.color.white));
		firstQuestionIcon.setImageDrawable(ContextCompat.getDrawable(this,
				R.drawable.ic_unlocked));
		setViewBackground(secondQuestionIcon,
				ContextCompat.getDrawable(this, R.drawable.circle_white));
		secondQuestionIcon.setAlpha(1f);
	}

	private void showErrorDialog(String message, Runnable runnable,
			final String buttonText) {

		showDialog(getResources().getString(R.string.dialog_error), message,
				runnable, buttonText);
	}

	/**
	 * Logs an analytics event, then shows the success dialog, whose OK closes the screen.
	 */
	private void showRecoverySuccess() {

		Receipt2 eventHitBuilder = new Receipt2(
				"ForgotPassword", "ForgotPassword",
				"SecurityQuestionCorrect");
		eventHitBuilder.withNote("SecurityQuestionCorrect");
		TSYSApplication.getInstance().trackEvent(eventHitBuilder);

		showDialog(getResources().getString(R.string.dialog_success),
				getResources().getString(R.string.forgot_password_success),
				new Runnable() {
					public void run() {
						finish();
					}
				}, getResources().getString(R.string.OK));
	}

	/**
	 * On OK this starts a new screen with only the username and attempt count. Since
	 * questions_left, question_list and answer_list are absent, that screen fetches new questions
	 * and starts again from maxQuestions.
	 */
	private void showWrongAnswer() {
		answerFailed = true;
		showErrorDialog(
				getResources().getString(
						R.string.challenge_answer_incorrect),
				new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(ForgotPasswordActivity.this,
								ForgotPasswordActivity.class);
						intent.putExtra("username", username);
						intent.putExtra("number_of_attempts", attemptCount);
						startActivity(intent);
						finish();
					}
				}, getResources().getString(R.string.OK));
	}

	/**
	 * The dialog text is the generic error string, and OK closes the screen.
	 */
	private void showServiceError(Exception e) {
		showErrorMessage(
				getResources().getString(R.string.dialog_error),
				new Runnable() {
					public void run() {
						finish();
					}
				});
	}

	/**
	 * Passes the username to the web recovery screen and closes this one.
	 */
	private void openWebRecovery() {
		Intent intent = new Intent(ForgotPasswordActivity.this,
				ForgotPasswordWebActivity.class);
		intent.putExtra("username", username);
		startActivity(intent);
		finish();
	}

	/**
	 * Records the typed answer, then either sends all answers or moves on to the next question
	 * screen.
	 */
	private void submitAnswer() {
		Receipt2 eventHitBuilder = new Receipt2(
				"ForgotPassword", "ForgotPassword",
				"SubmitButton");
		TSYSApplication.getInstance().trackEvent(eventHitBuilder);

		// currentQuestion is still null when no question has been shown, e.g. while the question
		// fetch has not returned.
		if (currentQuestion == null) {
			showNoConnectionDialog();
			finish();
			return;
		}

		// Decrementing before the check means that, with three questions, the screens go 3→2 and
		// 2→1 and relaunch, and the third screen goes 1→0 and submits.
		questionsLeft--;

		if (answerList == null) {
			answerList = new ArrayList<ChallengeAnswer>();
		}

		String text = answerEditText.getText().toString();
		ChallengeAnswer challengeAnswer = new ChallengeAnswer(
				currentQuestion.Id, text);
		answerList.add(challengeAnswer);

		if (questionsLeft == 0) {
			attemptCount++;
			submitRecovery();
		} else {
			// The next screen picks from the reduced question pool and adds its answer to the same
			// list.
			Intent intent = new Intent(
					ForgotPasswordActivity.this,
					ForgotPasswordActivity.class);
			intent.putExtra("number_of_attempts", attemptCount);
			intent.putExtra("username", username);
			intent.putExtra("questions_left", questionsLeft);
			intent.putExtra("question_list", questionList);
			// Save the challenge answers received here to be sent back to
			// service
			intent.putExtra("answer_list", answerList);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * answerIssue is true after failed answers from submitRecovery and false when the server
	 * reports too few questions; it decides which extra flag AccountLockedActivity receives.
	 */
	private void showAccountLocked(final boolean answerIssue) {
		Intent intent = new Intent(ForgotPasswordActivity.this,
				AccountLockedActivity.class);
		if (answerIssue){
			intent.putExtra("ACCOUNT_LOCKED_BY_SECURITY_QUESTIONS_FAILED", true);
		}
		else {
			intent.putExtra("ACCOUNT_LOCKED_BY_NOT_ENOUGH_SECURITY_QUESTIONS", true);
		}
		startActivity(intent);
	}

	/**
	 * Builds on the first-step marking and also lights the third step, which is the look while
	 * question 3 is shown.
	 */
	private void markSecondQuestionUnlocked() {
		markFirstQuestionUnlocked();
		secondQuestionIcon.setImageDrawable(ContextCompat.getDrawable(this,
				R.drawable.ic_unlocked));
		line2.setBackgroundColor(ContextCompat.getColor(this,
				android.R.color.white));
		setViewBackground(thirdQuestionIcon,
				ContextCompat.getDrawable(this, R.drawable.circle_white));
		thirdQuestionIcon.setAlpha(1f);
	}

	private void setViewBackground(View v, Drawable background) {
		v.setBackground(background);
	}

	/**
	 * Turns the remaining count into the progress display. With two questions the third step is
	 * hidden, and a questionsLeft of 1 means question 2 is shown. With three questions, 2 means
	 * question 2 and 1 means question 3. A questionsLeft equal to the maximum leaves the state set
	 * in onCreate.
	 */
	private void updateProgress(int questionsLeft, int maxQuestions) {

		switch (maxQuestions) {
		case 2:
			line2.setVisibility(View.GONE);
			thirdQuestionIcon.setVisibility(View.GONE);
			if (questionsLeft != 1)
				return;
			markFirstQuestionUnlocked();
			break;

		case 3:
			switch (questionsLeft) {
			case 2:
				markFirstQuestionUnlocked();
				break;
			case 1:
				markSecondQuestionUnlocked();
				break;
			}
		}
	}

	/**
	 * Shows a one-button dialog. The click logs an analytics event only when the button text
	 * matches the OK string, then runs the given runnable if there is one.
	 */
	private void showDialog(final String title, final String message,
			final Runnable runnable, final String buttonText) {
		final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(ForgotPasswordActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(buttonText, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(buttonText.equalsIgnoreCase(getString(R.string.OK)) && !answerFailed) {
					Receipt2 eventHitBuilder = new Receipt2(
							"ForgotPassword", "ForgotPassword",
							"OkayButton");
					TSYSApplication.getInstance().trackEvent(eventHitBuilder);
				}
				else if(buttonText.equalsIgnoreCase(getString(R.string.OK)) && answerFailed) {
					answerFailed = false;
					Receipt2 eventHitBuilder = new Receipt2(
							"ForgotPassword", "ForgotPassword",
							"TryAgainButton");
					TSYSApplication.getInstance().trackEvent(eventHitBuilder);
				}
				if (runnable != null) {
					runnable.run();
				}
			}
		});
		builder.show(getSupportFragmentManager());
	}

	private void showErrorMessage(String message, Runnable runnable) {

		showDialog(getResources().getString(R.string.dialog_error), message,
				runnable, getResources().getString(R.string.OK));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContent(R.layout.activity_forgot_password);
		TSYSApplication.getInstance().trackScreen("Help");
		firstQuestionIcon = (ImageView) findViewById(R.id.firstQuestion);
		secondQuestionIcon = (ImageView) findViewById(R.id.secondQuestion);
		thirdQuestionIcon = (ImageView) findViewById(R.id.thirdQuestion);
		answerIcon = (ImageView) findViewById(R.id.icon_answer);
		secondQuestionIcon.setAlpha(0.5f);
		thirdQuestionIcon.setAlpha(0.5f);
		answerIcon.setAlpha(0.5f);
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		line2.setBackgroundColor(ContextCompat.getColor(this,
				R.color.half_transparent));
		line1.setBackgroundColor(ContextCompat.getColor(this,
				R.color.half_transparent));
		// Defaults of 0 attempts and -1 questions left mark the first screen of a new run.
		attemptCount = getIntent().getIntExtra("number_of_attempts", 0);
		username = getIntent().getStringExtra("username");
		questionTextView = (TextView) findViewById(R.id.challengeQuestionTextView);
		answerEditText = (EditText) findViewById(R.id.challengeAnswerEditText);
		nextButton = (Button) findViewById(R.id.next_button);
		answerList = getIntent()
				.getParcelableArrayListExtra("answer_list");

		questionsLeft = getIntent().getIntExtra("questions_left", -1);
		PaymentUtils.setUserId(username);
		// A registered device only needs two answers, otherwise three
		final int maxQuestions = PaymentUtils.getDeviceId() == null ? 3
				: 2;
		// The computed count is also written back to the Intent, so a recreated activity reads it
		// instead of -1.
		if (questionsLeft < 0) {
			questionsLeft = maxQuestions;
			getIntent().putExtra("questions_left", questionsLeft);
		}
		updateProgress(questionsLeft, maxQuestions);

		// Fills the instruction placeholders with the current position; e.g. a maximum of 3 with 2
		// left gives [NUM] 2 and [MAX] 3.
		final TextView tv = (TextView) findViewById(R.id.instructionsTextView);
		tv.setText((tv.getText().toString()
				.replace("[NUM]", String.valueOf(maxQuestions - questionsLeft + 1))
				.replace("[MAX]", String.valueOf(maxQuestions))));

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitAnswer();
			}
		});

		// Next is enabled only while the answer field is non-empty.
		answerEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				if (s.length() == 0) {
					nextButton.setEnabled(false);
				} else {
					nextButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// On recreation this block is skipped, and onRestoreInstanceState restores the pool and
		// the current question instead.
		if (savedInstanceState == null) {
			questionList = getIntent().getParcelableArrayListExtra(
					"question_list");

			if (questionList == null) {
				if (PaymentUtils.isNetworkConnected(this)) {
					ServiceExecutor
							.execute(this, new ServiceCallback<GetChallengeQuestionsResponse>() {

						@Override
						public GetChallengeQuestionsResponse executeService()
								throws IOException {
							final GetChallengeQuestionsRequest getChallengeQuestionsRequest = new GetChallengeQuestionsRequest();
							getChallengeQuestionsRequest.setUsername(username);
							return MerchantRestClient.getInstance()
									.getChallengeQuestions(
											getChallengeQuestionsRequest);
						}

						@Override
						public void onSuccess(
								GetChallengeQuestionsResponse result) {
							if (result.getResultCode() == 0) {
								// At least 3 questions are required even when only two are asked.
								if (result.getChallengeQuestions() == null
										|| result.getChallengeQuestions().length < 3) {
									showAccountLocked(false);
									return;
								} else {
									// The array is copied into an ArrayList because
									// pickRandomQuestion removes items, which a fixed-size
									// Arrays.asList view does not allow.
									questionList = new ArrayList<ChallengeQuestion>(
											Arrays.asList(result
													.getChallengeQuestions()));
									pickRandomQuestion();
								}
							} else if (result.getResultCode() == 306) {
								openWebRecovery();
							} else if(result.getResultCode() == 344) {
								// Insufficient valid challenge questions, account should be locked
								showAccountLocked(false);
							} else {
								showErrorMessage(
										result.getResult()
										.getResultMessage(),
										new Runnable() {

											@Override
											public void run() {
												finish();
											}
										});
							}
						}

						@Override
						public void handleException(Exception e) {
							showServiceError(e);
						}
					});
				} else {
					// Without a network the dialog is shown and the screen closes without
					// fetching.
					showNoConnectionDialog();
					finish();
				}
			} else {
				// Later screens reuse the pool passed in by the previous screen.
				pickRandomQuestion();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Rebuilds the current question from the id and text stored by onSaveInstanceState; the
	 * answers and counts come from the Intent again in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		questionList = savedInstanceState
				.getParcelableArrayList("question_list");
		String questionString = savedInstanceState.getString("question");
		int questionId = savedInstanceState.getInt("question_id");

		if (questionString != null) {
			currentQuestion = new ChallengeQuestion(questionId, questionString);
			questionTextView.setText(currentQuestion.Question);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentQuestion != null) {
			outState.putInt("question_id", currentQuestion.Id);
			outState.putString("question", currentQuestion.Question);
		}

		outState.putSerializable("question_list", questionList);
	}
}
