/*
 * Describes one control-unit variant and keeps the catalogue of all variants. loadVariants opens a
 * packed asset, decompresses it with FileDecompression and has Gson map the JSON array onto the
 * annotated fields, caching the list statically; findVariant and loadLastUsed search that list by
 * address index. Other methods classify a variant by exact comparisons of its description filename
 * or address index. Per-variant boolean flags and the last chosen variant are kept in the default
 * shared preferences, and parcelling handles the five fields in one fixed order.
 */
package ecu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.asyncTasks.FileDecompression;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

public class EcuVariant implements Parcelable {
    /**
     * Filled on the first successful load and reused afterwards; a failed load leaves it null, so
     * the next call tries again.
     */
    private static ArrayList cachedVariants = null;

    @SerializedName("group")
    private String group;
    @SerializedName("UDS")
    private boolean uds;
    @SerializedName("descriptionFilename")
    private String descriptionFilename;
    @SerializedName("addressIndex")
    private String addressIndex;
    @SerializedName("cbsType")
    private int cbsType;

    /**
     * Returns null when the asset cannot be opened or decompressed. The whole file is held in
     * memory and turned into text with the platform default charset before parsing.
     */
    public static ArrayList loadVariants() {
        if (null != cachedVariants) return cachedVariants;

        String filename = String.format("dat/ecu-variants.enc");
        InputStream is;
        try {
            is = App.getInstance().getContext().getAssets().open(filename);
        } catch (IOException e) {
            return null;
        }

        byte[] decompressed;
        try {
            decompressed = io.raldelor.bimmerlink.asyncTasks.FileDecompression.decompress(is);
        } catch (FileDecompression.FileDecompressionException e) {
            return null;
        }
        String jsonText = new String(decompressed);
        StringReader sr = new StringReader(jsonText);
        JsonReader jsonStringReader = new JsonReader(sr);
        // The SerializedName annotations supply the JSON keys; a variant object that lacks a key
        // keeps Java's default for that field (null, false or 0).
        cachedVariants = new com.google.gson.GsonBuilder().create().fromJson(jsonStringReader, new TypeToken<ArrayList<EcuVariant>>(){}.getType());

        return cachedVariants;
    }

    /**
     * A linear search that returns the first variant whose address index equals the argument,
     * ignoring case. It returns null when nothing matches or the catalogue failed to load, and
     * addressIndex must not be null.
     */
    public static EcuVariant findVariant(String addressIndex) {
        ArrayList<EcuVariant> variants = EcuVariant.loadVariants();
        if (variants == null)
            return null;

        for (EcuVariant variant : variants) {
            if (variant.getAddressIndex().equalsIgnoreCase(addressIndex.toLowerCase()))
                return variant;
        }
        return null;
    }

    /**
     * The empty string is both the default and the "nothing saved" marker. A saved index that no
     * longer matches any variant also yields null.
     */
    public static EcuVariant loadLastUsed(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String addressIndex = p.getString("lastUsedEcuVariantAddressIndex", "");
        if (addressIndex.length() == 0)
            return null;
        return findVariant(addressIndex);
    }

    /**
     * Stores only the address index, under the key that loadLastUsed reads. apply updates the
     * in-memory value at once and persists it in the background.
     */
    public static void saveLastUsed(Context context, EcuVariant variant) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = p.edit();
        e.putString("lastUsedEcuVariantAddressIndex", variant.getAddressIndex());
        e.apply();
    }

    /**
     * Reads in exactly the order writeToParcel writes: address index, filename, group, the uds
     * flag as a byte, then cbsType.
     */
    protected EcuVariant(Parcel in) {
        addressIndex = in.readString();
        descriptionFilename = in.readString();
        group = in.readString();
        uds = in.readByte() != 0;
        cbsType = in.readInt();
    }

    /**
     * Parses the first two characters of the address index as hex, so "12 0F1EA0" gives 0x12,
     * which is 18.
     */
    public Integer getAddress() {
        return Integer.parseInt(addressIndex.substring(0, 2), 16);
    }

    public String getAddressIndex() {
        return addressIndex;
    }

    /**
     * Lowercases both the description filename and each fixed entry, so the match ignores case.
     * Any hit gives VariantType.LISTED and everything else gives VariantType.OTHER. Requires a
     * non-null filename.
     */
    public int getVariantType() {
        if (getDescriptionFilename().toLowerCase().equals("EDMEM12".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("IHKA60".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("ME9E65_6".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("ME9K_NG4".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("DSC_85".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("D50M47A".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("D50M57C0".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("MS_S65_3".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("IHKA56".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("KOMBRR_2".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("D50M57A1".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("N73TU_R0".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("IHKA70".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("MEV9N46".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("IHKS56".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("D50M57E1".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("N73_R0".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("DXC8".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("KOMBI65".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("D51MM670".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("KOMB65_2".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("D50M57D0".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("D50M47B1".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("DDE50K47".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("MS450DS0".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("IHKR89".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("D50M57B1".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("MS_S65_2".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("ME9N62_2".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("IHKA65".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("D50M57A0".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("D60TMCA".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("D50M57E0".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("DSC_60PP".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("DXC_83".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("IHKA60_2".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("DSC_MK60".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("N73H_R0".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("IHKA89".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("IHS_56".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("ME9N62".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("MS_S65".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("DXC8_P".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("EDME82".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("KOMB60".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("KOMBRR".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("DSC_60".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("DSC_E65".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("MV1722".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("MV1722".toLowerCase())
                || getDescriptionFilename().toLowerCase().equals("MEV17_2N".toLowerCase())
        )
            return VariantType.LISTED;
        return VariantType.OTHER;
    }

    public static final Parcelable.Creator<EcuVariant> CREATOR = new Parcelable.Creator<EcuVariant>() {
        @Override
        public EcuVariant createFromParcel(Parcel in) {
            return new EcuVariant(in);
        }

        @Override
        public EcuVariant[] newArray(int size) {
            return new EcuVariant[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(addressIndex);
        dest.writeString(descriptionFilename);
        dest.writeString(group);
        // The boolean goes out as a single byte, 1 for true, which the Parcel constructor turns
        // back with != 0.
        dest.writeByte((byte) (uds ? 1 : 0));
        dest.writeInt(cbsType);
    }

    public String getDescriptionFilename() {
        return descriptionFilename;
    }

    /**
     * True exactly when the filename is on the list checked in getVariantType.
     */
    public boolean isBlockMode() {
        return getVariantType() == VariantType.LISTED;
    }

    public int getCbsType() {
        return cbsType;
    }

    public String getGroup() {
        return group;
    }

    public boolean isDiesel() {
        // Looks up the description by the uppercased filename. The variant counts as diesel when
        // that text contains "diesel" or "dde" in any case.
        String name = ecuinfo.EcuDescriptions.getDescription(getDescriptionFilename().toUpperCase());
        return name.toLowerCase().contains("diesel") || name.toLowerCase().contains("dde");
    }

    public boolean isGatewayAddress() {
        // An exact, case-sensitive match on the full address index, including the space.
        return getAddressIndex().equals("12 0F1EA0");
    }

    public boolean isSpecialVariant() {
        return getAddressIndex().equals("12 0F26E8");
    }

    public String getEcuName() {
        return getDisplayName();
    }

    public String getVariant() {
        return getDescriptionFilename();
    }

    public String getDisplayName() {
        return ecuinfo.EcuDescriptions.getDisplayName(getDescriptionFilename().toUpperCase());
    }

    public Boolean getStoredFlag(Context context, String keyPrefix) {
        // Flags are stored per variant, with a key made of the given prefix followed by the
        // address index; prefix "p_" and index "12 0F1EA0" give "p_12 0F1EA0". A flag that was
        // never written reads as true.
        String key = String.format("%s%s", keyPrefix, getAddressIndex());
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean(key, true);
    }

    public boolean isUds() {
        return uds;
    }

    public Boolean hasSpecialAddress() {
        // Eight fixed address indices count as special. The comparison is exact and
        // case-sensitive, so a lowercase form of the same index returns false.
        if (this.getAddressIndex().equals("12 0F1FE8")) {
            return true;
        }else if (this.getAddressIndex().equals("12 0F1FF0")){
            return true;
        }else if (this.getAddressIndex().equals("12 0F1FF4")){
            return true;
        }else if (this.getAddressIndex().equals("12 0F1FF8")){
            return true;
        }else if (this.getAddressIndex().equals("12 0F2670")){
            return true;
        }else if (this.getAddressIndex().equals("12 0F2674")){
            return true;
        }else if (this.getAddressIndex().equals("12 0F2678")){
            return true;
        }else if (this.getAddressIndex().equals("12 0F267C")){
            return true;
        }
        return false;
    }

    public Boolean supportsFaultMemory(){
        // Every variant supports fault memory except the two filenames named here, which are
        // matched ignoring case.
        if(this.getDescriptionFilename().toLowerCase().equals("DME8FF_R".toLowerCase())){
            return false;
        }else if(this.getDescriptionFilename().toLowerCase().equals("DME_BX8".toLowerCase())){
            return false;
        }
        return true;
    }

    public void setStoredFlag(Context context, String keyPrefix, Boolean value) {
        // Writes under the same key that getStoredFlag reads, so both calls must be given the same
        // prefix.
        String key = String.format("%s%s", keyPrefix, getAddressIndex());
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(key, value);
        e.apply();
    }
}
