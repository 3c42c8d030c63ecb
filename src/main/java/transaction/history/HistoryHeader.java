/*
 * Holds a section header for the transaction history list: a title and an icon resource id, packed
 * into a Parcel so it can pass between Android components. The adapter tells headers from event
 * rows by this type and shows the icon outside mode 3.
 */
package transaction.history;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsalio.sdk.domain.BaseParcelableObject;

public class HistoryHeader extends BaseParcelableObject {

    public static final Parcelable.Creator<HistoryHeader> CREATOR = new Parcelable.Creator<HistoryHeader>() {
        @Override
        public HistoryHeader createFromParcel(Parcel in) {
            return new HistoryHeader(in);
        }

        @Override
        public HistoryHeader[] newArray(int size) {
            return new HistoryHeader[size];
        }
    };

    private String title;
    private int iconRes;

    /**
     * Reads must follow writeToParcel's order, title then iconRes, or both values come back wrong.
     */
    private HistoryHeader(Parcel parcel) {
        title = parcel.readString();
        iconRes = parcel.readInt();
    }

    public HistoryHeader(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(iconRes);
    }
}
