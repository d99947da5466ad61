package ecuinfo;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.asyncTasks.FileDecompression;

// Display names and descriptions of the ECU description files (keyed by upper-case file name),
// shipped in assets/dat/ecu-descriptions.enc.
public class EcuDescriptions {
    private static Map<String, Map<String, String>> entries;

    private static Map<String, String> find(String name) {
        if (entries == null) {
            try {
                String json = new String(FileDecompression.decompress(App.getInstance().getContext().getAssets().open("dat/ecu-descriptions.enc")));
                entries = new GsonBuilder().create().fromJson(json, new TypeToken<HashMap<String, Map<String, String>>>(){}.getType());
            } catch (IOException | FileDecompression.FileDecompressionException e) {
                entries = new HashMap<>();
            }
        }
        return entries.get(name);
    }

    public static String getDescription(String name) {
        Map<String, String> entry = find(name);
        return entry == null ? "" : entry.get("description");
    }

    public static String getDisplayName(String name) {
        Map<String, String> entry = find(name);
        return entry == null ? name : entry.get("name");
    }
}
