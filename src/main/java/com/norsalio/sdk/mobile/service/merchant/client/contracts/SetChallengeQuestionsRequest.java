package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Replaces the user's challenge questions. getChallengeQuestions returns the stored array itself, so callers may fill it in place.
 */
public class SetChallengeQuestionsRequest {
    private String Username;
    private String Password;
    private ChallengeQuestionAnswer[] ChallengeQuestions;

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public ChallengeQuestionAnswer[] getChallengeQuestions() {
        return ChallengeQuestions;
    }

    public void setChallengeQuestions(ChallengeQuestionAnswer[] challengeQuestions) {
        ChallengeQuestions = challengeQuestions;
    }
}
