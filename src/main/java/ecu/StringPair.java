/*
 * A key and value string pair with no setters that can travel in a Parcel; ParameterEntry uses it
 * for its detail.
 */
package ecu;

import android.os.Parcel;
import android.os.Parcelable;

public class StringPair implements Parcelable {
    private String key;
    private String value;

    /**
     * Reads the key and then the value, in the same order writeToParcel writes them; either may be
     * null.
     */
    protected StringPair(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public static final Parcelable.Creator<StringPair> CREATOR = new Parcelable.Creator<StringPair>() {
        @Override
        public StringPair createFromParcel(Parcel in) {
            return new StringPair(in);
        }

        @Override
        public StringPair[] newArray(int size) {
            return new StringPair[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }
}
