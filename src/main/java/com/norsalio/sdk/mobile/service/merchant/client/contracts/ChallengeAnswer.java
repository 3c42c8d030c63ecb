/*
 * Answer to a challenge, keyed by an integer id, made Parcelable so Android can pass it between
 * components. writeToParcel writes Id and then Answer, and the private Parcel constructor reads
 * them back in that same order, so both must change together or fields come back shifted.
 */
package com.norsalio.sdk.mobile.service.merchant.client.contracts;

import android.os.Parcel;
import android.os.Parcelable;

public class ChallengeAnswer implements android.os.Parcelable {

    public ChallengeAnswer() {
    }

    public ChallengeAnswer(int id, String answer) {
        Id = id;
        Answer = answer;
    }

    public int Id;
    public String Answer;

    private ChallengeAnswer(Parcel in) {
        Id = in.readInt();
        Answer = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Answer);
    }

    public static final Parcelable.Creator<ChallengeAnswer> CREATOR = new Parcelable.Creator<ChallengeAnswer>() {
        @Override
        public ChallengeAnswer createFromParcel(Parcel source) {
            return new ChallengeAnswer(source);
        }

        @Override
        public ChallengeAnswer[] newArray(int size) {
            return new ChallengeAnswer[size];
        }
    };
}
