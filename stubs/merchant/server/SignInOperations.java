/*
 * Part of the merchant server stand-in (see MerchantServer): the sign-in operations. Passwords,
 * change keys, challenge questions, device registration, PIN tokens, sessions and locks, computed
 * from MerchantState. Result codes the app understands: 0 ok, 306 recover on the web page, 331 PIN
 * token or session expired, 333 locked (zero change key) or password expired (new change key), 338
 * no challenge questions yet, 340 first login, 344 unusable challenge questions; 1 other failures.
 */
package merchant.server;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateTokenPinRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateTokenPinResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateUsernamePasswordRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.AuthenticateUsernamePasswordResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChallengeAnswer;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChallengeQuestion;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChallengeQuestionAnswer;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChangePasswordRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ChangePasswordResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ForgotPasswordRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ForgotPasswordResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetChallengeQuestionsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetChallengeQuestionsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GrantedRight;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.IdentityDetail;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.LogoutRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.LogoutResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.RegisterDeviceRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.RegisterDeviceResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetChallengeQuestionsRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetChallengeQuestionsResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetPinRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.SetPinResponse;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TipRule;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import merchant.server.MerchantState.Question;
import merchant.server.MerchantState.User;

import static merchant.server.MerchantServer.result;

public final class SignInOperations {
    private static final String PASSWORD_RULE = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,32}$";

    private SignInOperations() {
    }

    public static void register(MerchantServer server) {
        final MerchantState state = server.getState();
        server.register("AuthenticateUsernamePassword", AuthenticateUsernamePasswordRequest.class,
                request -> authenticate(state, request));
        server.register("ChangePassword", ChangePasswordRequest.class, request -> changePassword(state, request));
        server.register("GetChallengeQuestions", GetChallengeQuestionsRequest.class, request -> questions(state, request));
        server.register("SetChallengeQuestions", SetChallengeQuestionsRequest.class, request -> setQuestions(state, request));
        server.register("RegisterDevice", RegisterDeviceRequest.class, request -> registerDevice(state, request));
        server.register("ForgotPassword", ForgotPasswordRequest.class, request -> forgotPassword(state, request));
        server.register("SetPin", SetPinRequest.class, request -> setPin(state, request));
        server.register("AuthenticateTokenPin", AuthenticateTokenPinRequest.class, request -> authenticatePin(state, request));
        server.register("Logout", LogoutRequest.class, request -> {
            state.sessions.remove(request.getSessionGuid());
            return result(new LogoutResponse(), 0, null);
        });
    }

    private static BaseResponse authenticate(MerchantState state, AuthenticateUsernamePasswordRequest request) {
        AuthenticateUsernamePasswordResponse response = new AuthenticateUsernamePasswordResponse();
        User user = state.user(request.getUsername());
        if (user == null) {
            return result(response, 1, "The user name or password is incorrect.");
        }
        if (user.locked) {
            response.setChangeKey(MerchantState.ZERO_GUID);
            return result(response, 333, "The account is locked.");
        }
        if (!user.password.equals(request.getPassword())) {
            if (++user.failedPasswords >= state.maxPasswordFailures) {
                user.locked = true;
                response.setChangeKey(MerchantState.ZERO_GUID);
                return result(response, 333, "The account is locked.");
            }
            return result(response, 1, "The user name or password is incorrect.");
        }
        user.failedPasswords = 0;
        if (user.passwordExpired) {
            user.changeKey = UUID.randomUUID().toString();
            response.setChangeKey(user.changeKey);
            return result(response, 333, "The password has expired.");
        }
        if (user.mustChangePassword) {
            return result(response, 340, "The password must be changed.");
        }
        if (user.questions.isEmpty()) {
            return result(response, 338, "Security questions must be set up.");
        }
        response.setPinToken(user.pin == null ? null : user.pinToken);
        return result(response, 0, null);
    }

    private static BaseResponse changePassword(MerchantState state, ChangePasswordRequest request) {
        ChangePasswordResponse response = new ChangePasswordResponse();
        User user = state.user(request.getUsername());
        if (user == null || user.locked || !user.password.equals(request.getCurrentPassword())) {
            return result(response, 1, "The current password is incorrect.");
        }
        String newPassword = request.getNewPassword();
        if (newPassword == null || !newPassword.matches(PASSWORD_RULE)) {
            return result(response, 1, "The new password must have 8 to 32 characters with a digit, a lower-case and an upper-case letter.");
        }
        if (newPassword.equals(user.password)) {
            return result(response, 1, "The new password must differ from the current one.");
        }
        user.password = newPassword;
        user.mustChangePassword = false;
        user.passwordExpired = false;
        user.changeKey = null;
        return result(response, 0, null);
    }

    private static BaseResponse questions(MerchantState state, GetChallengeQuestionsRequest request) {
        GetChallengeQuestionsResponse response = new GetChallengeQuestionsResponse();
        User user = state.user(request.getUsername());
        if (user == null) {
            return result(response, 1, "The user name is unknown.");
        }
        if (user.webRecoveryOnly) {
            return result(response, 306, "Recover the password on the web page.");
        }
        if (user.locked) {
            return result(response, 333, "The account is locked.");
        }
        if (user.invalidQuestions) {
            return result(response, 344, "The security questions can't be used.");
        }
        List<ChallengeQuestion> questions = new ArrayList<>();
        for (Question question : user.questions) {
            questions.add(new ChallengeQuestion(question.id, question.question));
        }
        response.setChallengeQuestions(questions.toArray(new ChallengeQuestion[0]));
        return result(response, 0, null);
    }

    private static BaseResponse setQuestions(MerchantState state, SetChallengeQuestionsRequest request) {
        SetChallengeQuestionsResponse response = new SetChallengeQuestionsResponse();
        User user = state.user(request.getUsername());
        if (user == null || user.locked || !user.password.equals(request.getPassword())) {
            return result(response, 1, "The user name or password is incorrect.");
        }
        ChallengeQuestionAnswer[] given = request.getChallengeQuestions();
        List<Question> questions = new ArrayList<>();
        Set<String> texts = new HashSet<>();
        for (ChallengeQuestionAnswer pair : given == null ? new ChallengeQuestionAnswer[0] : given) {
            if (pair == null || isBlank(pair.Question) || isBlank(pair.Answer) || !texts.add(pair.Question.trim())) {
                return result(response, 1, "Each question must be different and answered.");
            }
            questions.add(new Question(questions.size() + 1, pair.Question.trim(), pair.Answer.trim()));
        }
        if (questions.size() < 3) {
            return result(response, 1, "Three security questions are needed.");
        }
        user.questions = questions;
        user.invalidQuestions = false;
        return result(response, 0, null);
    }

    private static BaseResponse registerDevice(MerchantState state, RegisterDeviceRequest request) {
        RegisterDeviceResponse response = new RegisterDeviceResponse();
        User user = state.user(request.getUsername());
        if (user == null) {
            return result(response, 1, "The user name is unknown.");
        }
        BaseResponse failure = checkAnswers(state, user, request.getChallengeAnswers(), 1, response);
        if (failure != null) {
            return failure;
        }
        String device = UUID.randomUUID().toString();
        user.devices.add(device);
        response.setDeviceRegistrationId(device);
        return result(response, 0, null);
    }

    private static BaseResponse forgotPassword(MerchantState state, ForgotPasswordRequest request) {
        ForgotPasswordResponse response = new ForgotPasswordResponse();
        User user = state.user(request.getUsername());
        if (user == null) {
            return result(response, 1, "The user name is unknown.");
        }
        if (!user.devices.contains(request.getDeviceRegistrationId())) {
            return result(response, 1, "This device is not registered.");
        }
        BaseResponse failure = checkAnswers(state, user, request.getAnswers(), 2, response);
        if (failure != null) {
            return failure;
        }
        user.password = temporaryPassword();
        user.mustChangePassword = true;
        user.passwordResets++;
        return result(response, 0, null);
    }

    /**
     * Null when at least {@code needed} answers are given and all match their questions (trimmed,
     * case-insensitive); else counts the failure, locking the account at the limit.
     */
    private static BaseResponse checkAnswers(MerchantState state, User user, ChallengeAnswer[] answers, int needed,
                                             BaseResponse response) {
        if (user.locked) {
            return result(response, 333, "The account is locked.");
        }
        boolean right = answers != null && answers.length >= needed;
        for (int i = 0; right && i < answers.length; i++) {
            Question question = find(user, answers[i].Id);
            right = question != null && answers[i].Answer != null
                    && question.answer.equalsIgnoreCase(answers[i].Answer.trim());
        }
        if (right) {
            user.failedAnswers = 0;
            return null;
        }
        if (++user.failedAnswers >= state.maxAnswerFailures) {
            user.locked = true;
            return result(response, 333, "The account is locked.");
        }
        return result(response, 1, "The answer is incorrect.");
    }

    private static BaseResponse setPin(MerchantState state, SetPinRequest request) {
        SetPinResponse response = new SetPinResponse();
        User user = state.user(request.getUsername());
        if (user == null || user.locked || !user.password.equals(request.getPassword())) {
            return result(response, 1, "The user name or password is incorrect.");
        }
        if (request.getPin() == null || !request.getPin().matches("\\d{4}")) {
            return result(response, 1, "The PIN must have four digits.");
        }
        user.pin = request.getPin();
        user.pinToken = UUID.randomUUID().toString();
        user.pinTokenIssued = state.now();
        response.setPinToken(user.pinToken);
        response.setSessionToken(state.openSession(user).guid);
        response.setTipRule(tipRule(user));
        response.setIdentityDetail(identity(user));
        return result(response, 0, null);
    }

    private static BaseResponse authenticatePin(MerchantState state, AuthenticateTokenPinRequest request) {
        AuthenticateTokenPinResponse response = new AuthenticateTokenPinResponse();
        User user = state.userByPinToken(request.getPinToken());
        if (user == null || user.locked) {
            return result(response, 331, "The PIN token has expired.");
        }
        if (!user.pin.equals(request.getPin())) {
            return result(response, 1, "The PIN is incorrect.");
        }
        response.setSessionToken(state.openSession(user).guid);
        response.setTipRule(tipRule(user));
        response.setIdentityDetail(identity(user));
        response.setDefaultCountryCode(user.currency);
        return result(response, 0, null);
    }

    private static TipRule tipRule(User user) {
        TipRule rule = new TipRule();
        rule.setCanAcceptTips(user.canAcceptTips);
        return rule;
    }

    private static IdentityDetail identity(User user) {
        GrantedRight[] rights = new GrantedRight[user.rights.size()];
        for (int i = 0; i < rights.length; i++) {
            rights[i] = new GrantedRight();
            rights[i].setRightName(user.rights.get(i));
        }
        IdentityDetail detail = new IdentityDetail();
        detail.setGrantedRights(rights);
        return detail;
    }

    private static Question find(User user, int id) {
        for (Question question : user.questions) {
            if (question.id == id) {
                return question;
            }
        }
        return null;
    }

    /** A password that meets the app's rule: an upper-case and a lower-case letter, then digits. */
    private static String temporaryPassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder("Tmp");
        for (int i = 0; i < 7; i++) {
            password.append(random.nextInt(10));
        }
        return password.toString();
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
