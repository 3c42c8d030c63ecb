/*
 * Covers sign-in from login through first-login password change, security question setup,
 * forgot-password routing, PIN creation and inactivity sign-out. Each test opens a screen with
 * show and checks the server's record through user. The static helpers are shared with the other
 * sign-in tests: type fills a field, next reads the last started intent, assertStarted checks its
 * target class, and awaitServer idles the main looper until the service executor is quiet. In
 * these tests a click that reaches the server is followed by awaitServer before anything is
 * asserted.
 */
package com.norsalio.mobile.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.norsalio.mobile.AppTest;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.ui.AccountLockedActivity;
import com.norsalio.mobile.ui.ChooseSecurityQuestionActivity;
import com.norsalio.mobile.ui.CreateSecurityQuestionActivity;
import com.norsalio.mobile.ui.FirstLoginPasswordActivity;
import com.norsalio.mobile.ui.ForgotPasswordActivity;
import com.norsalio.mobile.ui.ForgotPasswordWebActivity;
import com.norsalio.mobile.ui.LoginActivity;
import com.norsalio.mobile.ui.PaymentActivity;
import com.norsalio.mobile.ui.PinConfirmActivity;
import com.norsalio.mobile.ui.PinCreateActivity;
import com.norsalio.mobile.ui.StackRootActivity;
import com.norsalio.mobile.ui.StartTransactionActivity;

import org.junit.Test;

import app.payment.util.PaymentUtils;
import merchant.server.MerchantState;

/**
 * The sign-in jobs, each started from its screen against the stand-in merchant server.
 */
public class SignInTest extends AppTest {

    /**
     * Reads the server-side record of the named user, so tests can check lock, password,
     * questions, PIN and device changes directly.
     */
    private MerchantState.User user(String name) {
        return server.getState().user(name);
    }

    /**
     * Runs the main looper until the service executor has no call in flight and nothing is posted:
     * the server's answers have reached their screens.
     */
    static void awaitServer() throws Exception {
        // The executor is read through reflection from the static EXECUTOR field of
        // ServiceExecutor; the cast expects a ThreadPoolExecutor, and any other type throws a
        // ClassCastException.
        java.lang.reflect.Field field = service.ServiceExecutor.class.getDeclaredField("EXECUTOR");
        field.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) field.get(null);
        android.os.Looper main = android.os.Looper.getMainLooper();
        int quiet = 0;
        // At most 500 rounds of about 10 ms each, so the wait is capped near five seconds plus
        // idling time; it stops early after 10 quiet rounds in a row.
        for (int i = 0; i < 500 && quiet < 10; i++) {
            shadowOf(main).idle();
            Thread.sleep(10);
            // A round counts as quiet only when no executor thread is active and the looper has
            // nothing due; a busy round resets the count to zero, so a reply posted between rounds
            // still runs.
            quiet = executor.getActiveCount() == 0 && shadowOf(main).isIdle() ? quiet + 1 : 0;
        }
    }

    /** The activity that the given one started last, or null. */
    static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the
        // following start, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertStarted(Class<?> type, Intent intent) {
        // The message names the expected class, so a null start fails with a readable reason
        // instead of a NullPointerException on getComponent.
        assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private LoginActivity signIn(String username, String password) throws Exception {
        LoginActivity login = show(LoginActivity.class, new Intent());
        type(login, R.id.username_text_view, username);
        type(login, R.id.password_text_view, password);
        login.findViewById(R.id.login_button).performClick();
        awaitServer();
        return login;
    }

    @Test
    public void signInGoesToPinCreation() throws Exception {
        // Spaces around the name are trimmed: the PIN screen and PaymentUtils both receive
        // "merchant".
        LoginActivity login = signIn(" merchant ", "Password1");

        Intent pinCreate = next(login);
        assertStarted(PinCreateActivity.class, pinCreate);
        assertEquals("merchant", pinCreate.getStringExtra("username"));
        assertTrue(PaymentUtils.isUserLoggedIn());
        assertEquals("merchant", PaymentUtils.getUserId());
    }

    @Test
    public void wrongPasswordShowsErrorAndRepeatedFailuresLock() throws Exception {
        LoginActivity login = signIn("merchant", "wrong");
        assertEquals("The user name or password is incorrect.", alertMessage(login));
        assertNull(next(login));

        // Four more clicks after the first failure make five failures in all, which lead to the
        // account locked screen and a locked flag on the server user.
        for (int i = 0; i < 4; i++) {
            login.findViewById(R.id.login_button).performClick();
            awaitServer();
        }
        Intent locked = next(login);
        assertStarted(AccountLockedActivity.class, locked);
        assertTrue(user("merchant").locked);

        AccountLockedActivity screen = show(AccountLockedActivity.class, locked);
        assertEquals(screen.getString(R.string.account_locked_explanation_auth_failed),
                ((TextView) screen.findViewById(R.id.account_locked_description)).getText().toString());
        screen.findViewById(R.id.account_locked_call_button).performClick();
        Intent dial = next(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call button starts a dial intent whose data is "tel:" followed by the configured
        // phone number string.
        assertEquals("tel:" + screen.getString(R.string.account_locked_phone_number), dial.getDataString());
    }

    @Test
    public void unreachableServerShowsAnError() throws Exception {
        server.stop();
        LoginActivity login = signIn("merchant", "Password1");
        assertEquals(login.getString(R.string.dialog_webservice_error), alertMessage(login));
    }

    @Test
    public void passwordStaysMaskedInAnyPart() {
        LoginActivity login = show(LoginActivity.class, new Intent());
        TextView field = login.findViewById(R.id.password_text_view);
        // Applies the field's transformation directly to a sample password, as the screen would
        // draw it.
        CharSequence shown = field.getTransformationMethod().getTransformation("Password1", field);
        CharSequence part = shown.subSequence(0, 4);
        for (int i = 0; i < part.length(); i++) {
            // Each of the first four shown characters equals the first, so no typed character
            // shows through in that part.
            assertEquals(shown.charAt(0), part.charAt(i));
        }
    }

    @Test
    public void firstLoginChangesPasswordThenSetsUpQuestionsAndRegistersDevice() throws Exception {
        LoginActivity login = signIn("newmerchant", "Welcome1");
        Intent first = next(login);
        assertStarted(FirstLoginPasswordActivity.class, first);

        FirstLoginPasswordActivity change = show(FirstLoginPasswordActivity.class, first);
        type(change, R.id.password_text_view, "weak");
        type(change, R.id.confirmPasswordTextView, "weak");
        change.findViewById(R.id.save_button).performClick();
        awaitServer();
        assertEquals(change.getString(R.string.new_password_error_invalid_password), alertMessage(change));
        // "weak" breaks the password rules, and the server password stays "Welcome1".
        assertEquals("Welcome1", user("newmerchant").password);

        type(change, R.id.password_text_view, "Stronger12");
        type(change, R.id.confirmPasswordTextView, "Stronger12");
        change.findViewById(R.id.save_button).performClick();
        awaitServer();
        assertEquals("Stronger12", user("newmerchant").password);
        Intent questions = next(change);
        assertStarted(CreateSecurityQuestionActivity.class, questions);

        // three steps: choose a question, answer it twice, next
        for (int step = 1; step <= 3; step++) {
            CreateSecurityQuestionActivity screen = show(CreateSecurityQuestionActivity.class, questions);
            screen.findViewById(R.id.security_choose_button).performClick();
            Intent choose = next(screen);
            assertStarted(ChooseSecurityQuestionActivity.class, choose);
            assertEquals(step, choose.getIntExtra("question_number", 0));
            // Returns the first entry of the question list as if it had been picked on the choose
            // screen.
            shadowOf(screen).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("selected_question", 0));
            type(screen, R.id.security_response_text, "Answer " + step);
            // The confirmation differs from the answer only in letter case and is still accepted,
            // so the match ignores case.
            type(screen, R.id.security_response_confirm_text, "answer " + step);
            screen.findViewById(R.id.security_next_button).performClick();
            awaitServer();
            // Each step's next intent is the input of the following step; after the third step it
            // is the PIN creation screen.
            questions = next(screen);
        }
        assertStarted(PinCreateActivity.class, questions);
        assertEquals(3, user("newmerchant").questions.size());
        assertEquals(1, user("newmerchant").devices.size());
        // Finishing the questions also registers one device, whose id is the one saved in
        // PaymentUtils.
        assertEquals(user("newmerchant").devices.get(0), PaymentUtils.getDeviceId());
    }

    @Test
    public void forgotPasswordWithRightAnswersResetsThePassword() throws Exception {
        Intent intent = new Intent().putExtra("username", "merchant");
        ForgotPasswordActivity screen = null;
        for (int step = 0; step < 3; step++) {
            screen = show(ForgotPasswordActivity.class, intent);
            awaitServer();
            String question = ((TextView) screen.findViewById(R.id.challengeQuestionTextView)).getText().toString();
            String answer = null;
            for (MerchantState.Question q : user("merchant").questions) {
                if (q.question.equals(question)) {
                    // Looks up the answer in server state by the shown question text; if none
                    // matches, answer stays null and toLowerCase throws.
                    answer = q.answer;
                }
            }
            // The answer is sent in lower case with spaces around it, so the check trims and
            // ignores case.
            type(screen, R.id.challengeAnswerEditText, " " + answer.toLowerCase() + " ");
            screen.findViewById(R.id.next_button).performClick();
            awaitServer();
            intent = next(screen);
            // The first two answers each lead to another question screen; the third leaves the
            // success alert on the last screen instead.
            if (step < 2) {
                assertStarted(ForgotPasswordActivity.class, intent);
            }
        }
        assertEquals(screen.getString(R.string.forgot_password_success), alertMessage(screen));
        assertEquals(1, user("merchant").passwordResets);
        // A reset is counted once, and the user is marked as having to change the password.
        assertTrue(user("merchant").mustChangePassword);
    }

    @Test
    public void forgotPasswordRoutesByQuestionState() throws Exception {
        // 344: the questions can't be used -> locked, not enough questions
        ForgotPasswordActivity screen = show(ForgotPasswordActivity.class, new Intent().putExtra("username", "badquestions"));
        awaitServer();
        Intent locked = next(screen);
        assertStarted(AccountLockedActivity.class, locked);
        // The locked screen is told the reason through a boolean extra.
        assertTrue(locked.getBooleanExtra("ACCOUNT_LOCKED_BY_NOT_ENOUGH_SECURITY_QUESTIONS", false));

        // 306: recovery on the web page, with the user name
        screen = show(ForgotPasswordActivity.class, new Intent().putExtra("username", "webmerchant"));
        awaitServer();
        Intent web = next(screen);
        assertStarted(ForgotPasswordWebActivity.class, web);
        assertEquals("webmerchant", web.getStringExtra("username"));
        WebView page = show(ForgotPasswordWebActivity.class, web).findViewById(R.id.webview);
        // The web screen loads a URL ending with the forgot-password page and the user name as a
        // query parameter.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/forgotpassword.aspx?username=webmerchant"));

        // 333 with a change key: the password expired -> the security questions
        LoginActivity login = signIn("expiredmerchant", "Password1");
        Intent questions = next(login);
        // Signing in with the expired password starts the forgot-password screen for that user
        // instead of PIN creation.
        assertStarted(ForgotPasswordActivity.class, questions);
        assertEquals("expiredmerchant", questions.getStringExtra("username"));
    }

    @Test
    public void pinMismatchCountsDownCreationAttempts() throws Exception {
        // Opens the confirm screen directly, with the first PIN "1234" and 4 creation attempts
        // left.
        Intent confirm = new Intent().putExtra("pin_number", "1234").putExtra("pin_creation_attempts", 4)
                .putExtra("username", "merchant").putExtra("password", "Password1");
        PinConfirmActivity screen = show(PinConfirmActivity.class, confirm);
        enterPin(screen, "5678");
        confirmAlert(screen);
        Intent retry = next(screen);
        assertStarted(PinCreateActivity.class, retry);
        // Entering "5678" after "1234" is a mismatch: the retry goes back to PIN creation with 4 -
        // 1 = 3 attempts, and the server holds no PIN for the user.
        assertEquals(3, retry.getIntExtra("pin_creation_attempts", -1));
        assertNull(user("merchant").pin);

        PinCreateActivity create = show(PinCreateActivity.class, retry);
        enterPin(create, "2468");
        Intent again = next(create);
        assertStarted(PinConfirmActivity.class, again);
        assertEquals("2468", again.getStringExtra("pin_number"));
        // The new PIN goes to confirmation with the attempt count unchanged at 3.
        assertEquals(3, again.getIntExtra("pin_creation_attempts", -1));
    }

    @Test
    public void pinSetAfterSignInIsKeptWithItsToken() throws Exception {
        signIn("merchant", "Password1");
        Intent create = new Intent().putExtra("username", "merchant").putExtra("password", "Password1");
        PinCreateActivity screen = show(PinCreateActivity.class, create);
        enterPin(screen, "1357");
        PinConfirmActivity confirm = show(PinConfirmActivity.class, next(screen));
        enterPin(confirm, "1357");
        awaitServer();

        assertEquals("1357", user("merchant").pin);
        // The PIN token kept on the device is the one the server issued with the PIN.
        assertEquals(user("merchant").pinToken, PaymentUtils.getPinToken());
        Intent root = next(confirm);
        assertStarted(StackRootActivity.class, root);
        assertTrue(root.getBooleanExtra("force_start", false));

        // the region is picked as on a PIN unlock: the payment screen offers Pay by Invoice
        StartTransactionActivity register = show(StartTransactionActivity.class, new Intent());
        type(register, R.id.amount_edit_text, "500");
        register.findViewById(R.id.next_button).performClick();
        PaymentActivity payment = show(PaymentActivity.class, next(register));
        // With an amount of "500", the payment screen shows the invoice button.
        assertEquals(View.VISIBLE, payment.findViewById(R.id.btn_send_invoice).getVisibility());
    }

    @Test
    public void inactivitySignsOut() throws Exception {
        signIn("merchant", "Password1");
        AccountLockedActivity screen = show(AccountLockedActivity.class, new Intent());
        // Moves the launch time six minutes into the past before the clock runs.
        TSYSApplication.getInstance().setLaunchTime(System.currentTimeMillis() - 6 * 60 * 1000);
        // Five minutes and one second pass idle on a screen, after which the app returns to the
        // stack root as a first start.
        idle(5 * 60 * 1000 + 1000);
        Intent root = next(screen);
        assertStarted(StackRootActivity.class, root);
        assertTrue(root.getBooleanExtra("first_start", false));
    }
}
