/*
 * Supplies Parcelable defaults: describeContents reports no special contents, and writeToParcel
 * writes nothing unless a subclass overrides it.
 */
package com.norsalio.sdk.domain;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public abstract class BaseParcelableObject implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
