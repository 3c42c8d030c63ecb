/*
 * Challenge question with an integer id, made Parcelable so Android can pass it between
 * components. writeToParcel writes Id and then Question, and the private Parcel constructor reads
 * them in that same order, so adding or reordering a field means changing both, or the fields read
 * back shifted.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class ChallengeQuestion implements android.os.Parcelable {

    public ChallengeQuestion() {
    }

    public ChallengeQuestion(int id, String question) {
        Id = id;
        Question = question;
    }

    public int Id;
    public String Question;

    private ChallengeQuestion(Parcel in) {
        Id = in.readInt();
        Question = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Question);
    }

    public static final Parcelable.Creator<ChallengeQuestion> CREATOR = new Parcelable.Creator<ChallengeQuestion>() {
        @Override
        public ChallengeQuestion createFromParcel(Parcel source) {
            return new ChallengeQuestion(source);
        }

        @Override
        public ChallengeQuestion[] newArray(int size) {
            return new ChallengeQuestion[size];
        }
    };
}
