/*
 * Carries what is known about one control unit between Android components: its memory type, an
 * optional index, its EcuVariant and a list of ParameterEntry values. Parcelable is implemented by
 * hand, so writeToParcel and the Parcel constructor must handle the fields in the same order. That
 * order is memory type, a presence byte followed by the index, the variant, then the entries.
 */
package ecu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import io.raldelor.bimmerlink.R;

import java.util.ArrayList;

public class EcuDetails implements Parcelable {
    int memoryType;
    Integer index;
    EcuVariant variant;
    /**
     * A raw list that writeToParcel and the Parcel constructor treat as holding only
     * ParameterEntry objects.
     */
    ArrayList entries = new ArrayList<ParameterEntry>();

    public EcuDetails() {
    }

    protected EcuDetails(Parcel in) {
        memoryType = in.readInt();
        // A byte of 0 means the index was null when written; any other value is followed by the
        // index itself.
        if (in.readByte() == 0) {
            index = null;
        } else {
            index = in.readInt();
        }
        variant = in.readParcelable(EcuVariant.class.getClassLoader());
        entries = in.createTypedArrayList(ParameterEntry.CREATOR);
    }

    public Integer getIndex() {
        return index;
    }

    /**
     * Uses the variant's display name, or the unknown-unit string resource when no variant is set.
     */
    public String getEcuName(Context context) {
        if (getVariant() != null)
            return getVariant().getDisplayName();
        return context.getString(R.string.unknown_ecu);
    }

    public EcuVariant getVariant() {
        return variant;
    }

    public int getMemoryType() {
        return memoryType;
    }

    public static final Parcelable.Creator<EcuDetails> CREATOR = new Parcelable.Creator<EcuDetails>() {
        @Override
        public EcuDetails createFromParcel(Parcel in) {
            return new EcuDetails(in);
        }

        @Override
        public EcuDetails[] newArray(int size) {
            return new EcuDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList getEntries() {
        return entries;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setVariant(EcuVariant variant) {
        this.variant = variant;
    }

    public void setMemoryType(int memoryType) {
        this.memoryType = memoryType;
    }

    public void setEntries(ArrayList entries) {
        this.entries = entries;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(memoryType);
        if (index == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(index);
        }
        dest.writeParcelable(variant, flags);
        dest.writeTypedList(entries);
    }
}
