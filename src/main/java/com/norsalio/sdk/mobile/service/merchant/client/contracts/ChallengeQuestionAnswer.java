/*
 * Plain pairing of a question's text with its answer's text, without the ids or Parcelable support
 * of ChallengeQuestion.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

public class ChallengeQuestionAnswer {
    public String Question;
    public String Answer;

    public ChallengeQuestionAnswer() {
    }

    public ChallengeQuestionAnswer(String question, String answer) {
        Question = question;
        Answer = answer;
    }
}
