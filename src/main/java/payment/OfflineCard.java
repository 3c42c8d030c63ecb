/*
 * Parcelable holder for card entry fields and an offline capture status. writeToParcel and the
 * private Parcel constructor must write and read the same five strings and then one int, in the
 * same order, and CREATOR rebuilds instances through that constructor.
 */
package payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsalio.sdk.domain.CreditCard;

public final class OfflineCard implements Parcelable {
  private String pan;
  private String holderName;
  private String expiryDate;
  private String zipCode;
  private String cvv;
  private CreditCard.CaptureOfflineStatus offlineStatus = CreditCard.CaptureOfflineStatus.NONE;

  public OfflineCard() {
  }

  public String getZipCode() {
    return zipCode;
  }

  public String getPan() {
    return pan;
  }

  public String getExpiryDate() {
    return expiryDate;
  }

  public String getHolderName() {
    return holderName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getCvv() {
    return cvv;
  }

  public void setPan(String pan) {
    this.pan = pan;
  }

  public void setCvv(String cvv) {
    this.cvv = cvv;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(pan);
    dest.writeString(holderName);
    dest.writeString(expiryDate);
    dest.writeString(zipCode);
    dest.writeString(cvv);
    // A null status is sent as NONE, and the status travels as its ordinal, so both processes need
    // the same enum constant order.
    dest.writeInt((offlineStatus == null ? CreditCard.CaptureOfflineStatus.NONE : offlineStatus).ordinal());
  }

  private OfflineCard(Parcel in) {
    pan = in.readString();
    holderName = in.readString();
    expiryDate = in.readString();
    zipCode = in.readString();
    cvv = in.readString();
    // The int is used as an index into values(), so a number outside the enum's range throws
    // ArrayIndexOutOfBoundsException.
    offlineStatus = CreditCard.CaptureOfflineStatus.values()[in.readInt()];
  }

  public static final Parcelable.Creator<OfflineCard> CREATOR = new Parcelable.Creator<OfflineCard>() {
    public OfflineCard createFromParcel(Parcel in) {
      return new OfflineCard(in);
    }

    public OfflineCard[] newArray(int size) {
      return new OfflineCard[size];
    }
  };
}
