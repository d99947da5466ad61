/*
 * Pairs a string value with an optional StringPair detail and can travel in a Parcel; EcuDetails
 * keeps a list of these.
 */
package ecu;

import android.os.Parcel;
import android.os.Parcelable;

public class ParameterEntry implements Parcelable {
    private StringPair detail;
    private String value;

    public ParameterEntry() {
    }

    /**
     * readValue mirrors writeValue in writeToParcel, and the StringPair class loader lets it
     * rebuild the detail, which may be null.
     */
    protected ParameterEntry(Parcel in) {
        detail = (StringPair) in.readValue(StringPair.class.getClassLoader());
        value = in.readString();
    }

    /**
     * Drops the first two characters, so "0x1F" gives "1F"; the value must be non-null and at
     * least two characters long.
     */
    public String getShortValue() {
        return getValue().substring(2);
    }

    public String getValue() {
        return value;
    }

    public StringPair getDetail() {
        return detail;
    }

    /**
     * Returns the value half of the detail pair, or null when no detail is set.
     */
    public String getDetailName() {
        if (getDetail() == null)
            return null;
        return getDetail().getValue();
    }

    public static final Parcelable.Creator<ParameterEntry> CREATOR = new Parcelable.Creator<ParameterEntry>() {
        @Override
        public ParameterEntry createFromParcel(Parcel in) {
            return new ParameterEntry(in);
        }

        @Override
        public ParameterEntry[] newArray(int size) {
            return new ParameterEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDetail(StringPair detail) {
        this.detail = detail;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(detail);
        dest.writeString(value);
    }
}
