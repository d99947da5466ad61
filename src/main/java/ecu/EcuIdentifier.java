/*
 * Builds a sorted, deduplicated list of controller addresses for one addressing mode from
 * EcuVariant.loadVariants, keeps it in a static cache, and makes each entry Parcelable.
 * identifiersFor reuses the cache only while its first entry has the requested uds flag, so
 * alternating between modes rebuilds it each time. addressesFor copies the ids into a new list of
 * Integers.
 */
package ecu;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class EcuIdentifier implements Parcelable {
    private Integer id;
    private String group;
    private boolean uds;
    private static ArrayList cache;
    public static final Creator<EcuIdentifier> CREATOR = new Creator<EcuIdentifier>() {
        @Override
        public EcuIdentifier createFromParcel(Parcel in) {
            return new EcuIdentifier(in);
        }

        @Override
        public EcuIdentifier[] newArray(int size) {
            return new EcuIdentifier[size];
        }
    };

    public static ArrayList addressesFor(Boolean uds) {
        ArrayList list = identifiersFor(uds);
        if (list.size() == 0) return new ArrayList();

        ArrayList addresses = new ArrayList();
        for (EcuIdentifier item : (ArrayList<EcuIdentifier>) list) {
            addresses.add(new Integer(item.getId()));
        }

        return addresses;
    }

    public static ArrayList identifiersFor(Boolean uds) {
        // The cached list itself is returned, so all callers share it; an empty cache never
        // matches and is rebuilt on every call.
        if (cache != null && cache.size() > 0 && ((EcuIdentifier) cache.get(0)).uds == uds) return cache;

        cache = new ArrayList();
        ArrayList<EcuVariant> variants = EcuVariant.loadVariants();
        for (EcuVariant v : variants) {
            if (v.isUds() != uds) continue;

            EcuIdentifier id = new EcuIdentifier(v.getAddress(), v.getGroup(), v.isUds());
            // contains relies on equals, which compares only id, so variants that share an address
            // keep the first group seen.
            if (cache.contains(id)) continue;
            cache.add(id);
        }

        // Sorted by ascending id: variants at 0x40, 0x12 and 0x12 give the list 0x12, 0x40.
        Collections.sort(cache, new EcuIdentifierComparator());
        return cache;
    }

    public Integer getId() {
        return id;
    }

    public EcuIdentifier(Integer id, String group, boolean uds) {
        this.id = id;
        this.group = group;
        this.uds = uds;
    }

    protected EcuIdentifier(Parcel in) {
        // A leading flag byte marks whether id is present, matching writeToParcel; the fields must
        // be read in the same order they are written.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        group = in.readString();
        uds = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        EcuIdentifier that = (EcuIdentifier) obj;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public static class EcuIdentifierComparator implements Comparator {
        public int compareIds(EcuIdentifier ea, EcuIdentifier eb) {
            return ea.getId().compareTo(eb.getId());
        }

        @Override
        public int compare(Object a, Object b) {
            return compareIds((EcuIdentifier) a, (EcuIdentifier) b);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(group);
        dest.writeByte((byte) (uds ? 1 : 0));
    }
}
