/*
 * Loads a variant's description from a packed asset and parses it with Gson into two code lookup
 * tables and a list of data definitions. Each definition is wrapped in a SensorValue, duplicates
 * are removed and the list is sorted by name. The other methods answer queries against that state:
 * text lookups by code, sensors by unique key, and chart sensors by sort order. Sensor layouts are
 * stored as comma-separated unique keys in the default SharedPreferences, under "dashboard" when
 * layout is 1 and "sensorValues" for any other value. getLayoutSensors and getUnselectedSensors
 * resolve those keys against the loaded sensors. Any load failure comes out of the constructor as
 * BMWEcuDescriptionException.
 */
package ecu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.asyncTasks.FileDecompression;
import io.raldelor.bimmerlink.models.BMWEcuDescriptionDeserializer;
import io.raldelor.bimmerlink.models.BMWEcuDescriptionException;
import io.raldelor.bimmerlink.models.BMWErrorLocationTextDeserializer;
import io.raldelor.bimmerlink.models.BMWSensorValueDeserializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import util.Strings;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

public class EcuDescription {
    /**
     * Lookup tables taken from the parsed data. findLookup searches the primary table unless the
     * memory type is BaseEcu.INFO_MEMORY, and treats a null table as having no match.
     */
    private ArrayList primaryLookups;
    private ArrayList secondaryLookups;
    /**
     * Data definitions in parsed order; isIndexed inspects only the first one.
     */
    private ArrayList descriptors;
    /**
     * SensorValues built from descriptors, with duplicate args removed and sorted by name;
     * findSensor, the layout queries and the chart query all read this list.
     */
    private ArrayList sensors;

    /**
     * Reads, decompresses and parses the asset, then fills every field. The object exists only if
     * this returns, because any IO, decompression, JSON or number-format error is rethrown as
     * BMWEcuDescriptionException carrying just the original message.
     */
    public EcuDescription(EcuVariant variant) throws BMWEcuDescriptionException {
        sensors = new ArrayList();
        try {
            String descriptionFilename = variant.getDescriptionFilename();
            try {
                // The asset name is the variant's description filename lowercased, so a filename
                // of "ABC" opens "dat/abc.enc".
                InputStream input = App.getInstance().getContext().getAssets().open(String.format("dat/%s.enc", descriptionFilename.toLowerCase()));
                byte[] data = FileDecompression.decompress(input);
                // A null or zero-length decompression result is rejected, with the same "Invalid
                // data" message in both branches.
                if (data != null) {
                    if (data.length != 0) {
                        // The bytes are decoded with the platform default charset before JSON
                        // parsing.
                        StringReader stringReader = new StringReader(new String(data));
                        JsonReader jsonReader = new JsonReader(stringReader);
                        // Parsing targets EcuDescription, so Gson hands the root object to the
                        // registered EcuDescription deserializer. The other two adapters apply
                        // wherever StringPair or DataDefinition values are deserialized, and the
                        // result is cast to DescriptionData.
                        DescriptionData descriptionData = (DescriptionData) new GsonBuilder().registerTypeAdapter(EcuDescription.class, new BMWEcuDescriptionDeserializer()).registerTypeAdapter(StringPair.class, new BMWErrorLocationTextDeserializer()).registerTypeAdapter(DataDefinition.class, new BMWSensorValueDeserializer()).create().fromJson(jsonReader, new TypeToken<EcuDescription>() {
                        }.getType());
                        this.primaryLookups = descriptionData.getPrimaryLookups();
                        this.secondaryLookups = descriptionData.getSecondaryLookups();
                        this.descriptors = descriptionData.getDescriptors();
                        ArrayList<SensorValue> arrayList = new ArrayList<>();
                        Iterator it = getDescriptors().iterator();
                        while (it.hasNext()) {
                            arrayList.add(new SensorValue((DataDefinition) it.next()));
                        }
                        // Passing the list through a HashSet drops SensorValues whose descriptors
                        // share an arg, because SensorValue equality and hashing use only the arg.
                        // Which duplicate survives is not defined, and the parsed order is lost.
                        ArrayList<SensorValue> arrayList2 = new ArrayList(new HashSet(arrayList));
                        // A fixed order is then imposed by case-insensitive descriptor name.
                        Collections.sort(arrayList2, new NameComparator());
                        this.sensors = arrayList2;
                    } else {
                        throw new BMWEcuDescriptionException("Invalid data");
                    }
                } else {
                    throw new BMWEcuDescriptionException("Invalid data");
                }
            } catch (IOException e) {
                throw new BMWEcuDescriptionException(e.getMessage());
            }
        } catch (NumberFormatException e) {
            throw new BMWEcuDescriptionException(e.getMessage());
        } catch (JsonParseException e) {
            throw new BMWEcuDescriptionException(e.getMessage());
        } catch (FileDecompression.FileDecompressionException e) {
            throw new BMWEcuDescriptionException(e.getMessage());
        }
    }

    /**
     * Linear search by descriptor unique key; returns the first match, or null when none matches.
     */
    private SensorValue findSensor(String uniqueKey) {
        Iterator it = getSensors().iterator();
        while (it.hasNext()) {
            SensorValue sensorValue = (SensorValue) it.next();
            if (sensorValue.getDescriptor().getUniqueKey().equals(uniqueKey)) {
                return sensorValue;
            }
        }
        return null;
    }

    public ArrayList getSensors() {
        return sensors;
    }

    public ArrayList getDescriptors() {
        return descriptors;
    }

    /**
     * Returns a new list of the sensors whose descriptor reports isDpfRelated, in ascending sort
     * order; the shared sensors list is not reordered.
     */
    public ArrayList getSortedChartSensors() {
        ArrayList<SensorValue> arrayList = new ArrayList<>();
        Iterator it = sensors.iterator();
        while (it.hasNext()) {
            SensorValue sensorValue = (SensorValue) it.next();
            if (sensorValue.getDescriptor().isDpfRelated()) {
                arrayList.add(sensorValue);
            }
        }
        Collections.sort(arrayList, new OrderComparator());
        return arrayList;
    }

    /**
     * Appends a unique key to the stored layout list without checking whether it is already there,
     * so adding a key twice stores it twice.
     */
    public void addToLayout(Context context, String uniqueKey, int layout) {
        String layoutKey;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (layout == 1) {
            layoutKey = "dashboard";
        } else {
            layoutKey = "sensorValues";
        }
        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(defaultSharedPreferences.getString(layoutKey, "").split(",")));
        arrayList.add(uniqueKey);
        String join = Strings.join(",", arrayList);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString(layoutKey, join);
        edit.apply();
    }

    /**
     * Removes a key from the stored layout list and writes the remaining keys back in their
     * existing order.
     */
    public void removeFromLayout(Context context, String uniqueKey, int layout) {
        String layoutKey;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (layout == 1) {
            layoutKey = "dashboard";
        } else {
            layoutKey = "sensorValues";
        }
        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(defaultSharedPreferences.getString(layoutKey, "").split(",")));
        // ArrayList.remove(Object) drops only the first occurrence, so a key added twice needs two
        // removals.
        arrayList.remove(uniqueKey);
        String join = Strings.join(",", arrayList);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString(layoutKey, join);
        edit.apply();
    }

    /**
     * Empties the layout by storing an empty string rather than deleting the preference.
     */
    public void clearLayout(Context context, int layout) {
        String layoutKey;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (layout == 1) {
            layoutKey = "dashboard";
        } else {
            layoutKey = "sensorValues";
        }
        edit.putString(layoutKey, "");
        edit.apply();
    }

    /**
     * Returns the sensors not named in the stored layout, in the name order of the sensor list,
     * leaving out any whose display unit is HEX.
     */
    public ArrayList getUnselectedSensors(Context context, int layout) {
        List layoutKeys = Arrays.asList(PreferenceManager.getDefaultSharedPreferences(context).getString(layout == 1 ? "dashboard" : "sensorValues", "").split(","));
        ArrayList unselectedSensors = new ArrayList();
        Iterator it = getSensors().iterator();
        while (it.hasNext()) {
            SensorValue sensorValue = (SensorValue) it.next();
            if (sensorValue.getUnit() != DataDefinition.Unit.HEX) {
                String uniqueKey = sensorValue.getDescriptor().getUniqueKey();
                if (!layoutKeys.contains(uniqueKey)) {
                    unselectedSensors.add(sensorValue);
                }
            }
        }
        return unselectedSensors;
    }

    /**
     * True only when descriptors is non-empty and its first definition has an offset of zero or
     * more; a null or empty list gives false.
     */
    public Boolean isIndexed() {
        ArrayList list = getDescriptors();
        if (list != null && list.size() != 0) {
            return ((DataDefinition) list.get(0)).getOffset() > -1;
        }
        return false;
    }

    /**
     * Replaces the stored layout with the unique keys of the given sensors in the given order,
     * discarding whatever was stored before.
     */
    public void saveLayout(Context context, ArrayList sensorValues, int layout) {
        String layoutKey;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (layout == 1) {
            layoutKey = "dashboard";
        } else {
            layoutKey = "sensorValues";
        }
        ArrayList uniqueKeys = new ArrayList();
        Iterator it = sensorValues.iterator();
        while (it.hasNext()) {
            uniqueKeys.add(((SensorValue) it.next()).getDescriptor().getUniqueKey());
        }
        String join = Strings.join(",", uniqueKeys);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString(layoutKey, join);
        edit.apply();
    }

    /**
     * Picks the secondary table when memoryType equals BaseEcu.INFO_MEMORY and the primary one
     * otherwise. It then returns the first entry whose key matches the code ignoring case, or
     * null.
     */
    public StringPair findLookup(int memoryType, String code) {
        ArrayList lookups = primaryLookups;
        if (memoryType == BaseEcu.INFO_MEMORY) {
            lookups = secondaryLookups;
        }
        if (lookups == null) {
            return null;
        }
        Iterator it = lookups.iterator();
        while (it.hasNext()) {
            StringPair stringPair = (StringPair) it.next();
            // Both sides are lowercased, so the code "2a1f" matches a key stored as "2A1F".
            if (stringPair.getKey().toLowerCase().equals(code.toLowerCase())) {
                return stringPair;
            }
        }
        return null;
    }

    /**
     * Resolves the stored keys, in stored order, to loaded sensors. Keys with no matching sensor
     * and sensors shown as HEX are skipped, and a key stored twice yields its sensor twice.
     */
    public ArrayList getLayoutSensors(Context context, int layout) {
        List layoutKeys = Arrays.asList(PreferenceManager.getDefaultSharedPreferences(context).getString(layout == 1 ? "dashboard" : "sensorValues", "").split(","));
        ArrayList layoutSensors = new ArrayList();
        Iterator it = layoutKeys.iterator();
        while (it.hasNext()) {
            SensorValue findSensor = findSensor((String) it.next());
            if (findSensor != null && findSensor.getUnit() != DataDefinition.Unit.HEX) {
                layoutSensors.add(findSensor);
            }
        }
        return layoutSensors;
    }

    /**
     * Orders sensors alphabetically by descriptor name regardless of case.
     */
    public class NameComparator implements Comparator {

        public int compareName(SensorValue sensorValue, SensorValue sensorValue2) {
            return sensorValue.getDescriptor().getName().toLowerCase().compareToIgnoreCase(sensorValue2.getDescriptor().getName().toLowerCase());
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareName((SensorValue) obj, (SensorValue) obj2);
        }
    }

    /**
     * Orders sensors by ascending sort order: sort orders 3 and 7 give 3 - 7 = -4, placing the
     * first sensor before the second.
     */
    public class OrderComparator implements Comparator {

        public int compareOrder(SensorValue sensorValue, SensorValue sensorValue2) {
            return sensorValue.getDescriptor().getSortOrder() - sensorValue2.getDescriptor().getSortOrder();
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareOrder((SensorValue) obj, (SensorValue) obj2);
        }
    }
}
