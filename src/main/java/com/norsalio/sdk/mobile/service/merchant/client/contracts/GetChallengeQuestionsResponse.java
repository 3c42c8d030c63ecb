/*
 * Adds to BaseResponse the array of challenge questions. The getter returns the stored array
 * itself and the setter keeps the caller's array, so changes to its elements are shared.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import com.norsalio.sdk.mobile.service.commons.client.contracts.BaseResponse;

/**
 * The user's challenge questions, without their answers.
 */
public class GetChallengeQuestionsResponse extends BaseResponse {
    /**
     * Null until set, so callers must check it before iterating.
     */
    private ChallengeQuestion[] ChallengeQuestions;

    public ChallengeQuestion[] getChallengeQuestions() {
        return ChallengeQuestions;
    }

    public void setChallengeQuestions(ChallengeQuestion[] challengeQuestions) {
        ChallengeQuestions = challengeQuestions;
    }
}
