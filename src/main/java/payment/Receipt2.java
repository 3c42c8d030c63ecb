/*
 * Receipt model built with chained with* setters and passed between processes as a Parcelable. The
 * write and read paths share a fixed field order: title, subtitle, note, code, timestamp, then a
 * count and that many line strings.
 */
package payment;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class Receipt2 implements Parcelable {
  private String title;
  private String note;
  private String subtitle;
  /**
   * Starts as empty rather than null, but withCode(null) or a parceled null can make it null.
   */
  private String code = "";
  private long timestamp = 0L;

  public String getTitle() {
    return title;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Null until it is set, or until it is first read through getLines.
   */
  private SparseArray<String> lines;

  public String getNote() {
    return note;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public SparseArray<String> getLines() {
    // Lazily creates an empty array and keeps it in the field, so lines that callers add to the
    // returned instance stay on this receipt.
    if (lines == null) {
      lines = new SparseArray<>();
    }
    return lines;
  }

  public String getCode() {
    return code;
  }

  public Receipt2(String title, String subtitle, String note) {
    this.title = title;
    this.subtitle = subtitle;
    this.note = note;
  }

  public Receipt2 withNote(String note) {
    this.note = note;
    return this;
  }

  public Receipt2 withSubtitle(String subtitle) {
    this.subtitle = subtitle;
    return this;
  }

  public Receipt2 withLines(SparseArray<String> lines) {
    this.lines = lines;
    return this;
  }

  public Receipt2 withCode(String code) {
    this.code = code;
    return this;
  }

  public Receipt2 withTitle(String title) {
    this.title = title;
    return this;
  }

  public Receipt2 withTimestamp(long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeString(subtitle);
    dest.writeString(note);
    dest.writeString(code);
    dest.writeLong(timestamp);

    // Only the values are written; the keys are dropped.
    int size = lines == null ? 0 : lines.size();
    dest.writeInt(size);
    if (lines != null) {
      for (int i = 0; i < lines.size(); i++) {
        dest.writeString(lines.valueAt(i));
      }
    }
  }

  private Receipt2(Parcel in) {
    title = in.readString();
    subtitle = in.readString();
    note = in.readString();
    code = in.readString();
    timestamp = in.readLong();
    int size = in.readInt();
    // Keys are rebuilt as 0 to size-1, so lines keyed 3 and 7 come back keyed 0 and 1 in the same
    // order. A count of zero leaves lines null, and getLines then supplies an empty array.
    if (size > 0) {
      lines = new SparseArray<String>();
      for (int i = 0; i < size; i++) {
        lines.append(i, in.readString());
      }
    }

  }

  public static final Parcelable.Creator<Receipt2> CREATOR = new Parcelable.Creator<Receipt2>() {
    public Receipt2 createFromParcel(Parcel in) {
      return new Receipt2(in);
    }

    public Receipt2[] newArray(int size) {
      return new Receipt2[size];
    }
  };
}
