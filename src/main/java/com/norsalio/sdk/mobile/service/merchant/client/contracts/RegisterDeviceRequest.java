package com.norsalio.sdk.mobile.service.merchant.client.contracts;

/**
 * Registers this device for the user, proven by the answers to challenge questions.
 */
public class RegisterDeviceRequest {
    private String Username;
    private ChallengeAnswer[] ChallengeAnswers;

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public ChallengeAnswer[] getChallengeAnswers() {
        return ChallengeAnswers;
    }

    public void setChallengeAnswers(ChallengeAnswer[] challengeAnswers) {
        ChallengeAnswers = challengeAnswers;
    }
}
