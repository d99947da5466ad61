package ecuinfo;

import java.util.HashMap;

// Display names and descriptions of the ECU description files (keyed by upper-case file name).
public class EcuDescriptions {
    private static final String DDE = "Digital diesel electronics (DDE)";
    private static final String DME = "Digital motor electronics (DME)";
    private static final String IHKA = "Climate control";
    private static final String KOMBI = "Instrument cluster";
    private static final String DSC = "Dynamic stability control";

    private static final String[][] TABLE = {
            {"D50M47A", "DDE 5.0 M47", DDE}, {"D50M47B1", "DDE 5.0 M47", DDE},
            {"D50M57A0", "DDE 5.0 M57", DDE}, {"D50M57A1", "DDE 5.0 M57", DDE}, {"D50M57B1", "DDE 5.0 M57", DDE},
            {"D50M57C0", "DDE 5.0 M57", DDE}, {"D50M57D0", "DDE 5.0 M57", DDE}, {"D50M57E0", "DDE 5.0 M57", DDE},
            {"D50M57E1", "DDE 5.0 M57", DDE}, {"D51MM670", "DDE 5.1 M67", DDE}, {"D60TMCA", "DDE 6.0", DDE},
            {"DDE50K47", "DDE 5.0 M47", DDE},
            {"ME9E65_6", "ME9.2", DME}, {"ME9K_NG4", "ME9", DME}, {"ME9N62", "ME9.2 N62", DME},
            {"ME9N62_2", "ME9.2 N62", DME}, {"MEV9N46", "MEV9 N46", DME}, {"MEV17_2N", "MEV17.2", DME},
            {"MV1722", "MEV17.2.2", DME}, {"MS_S65", "MS S65", DME}, {"MS_S65_2", "MS S65", DME},
            {"MS_S65_3", "MS S65", DME}, {"MS450DS0", "MS45", DME}, {"N73_R0", "ME9 N73", DME},
            {"N73H_R0", "ME9 N73", DME}, {"N73TU_R0", "ME9 N73", DME}, {"EDME82", "EDME", DME},
            {"EDMEM12", "EDME", DME}, {"DME8FF_R", "DME", DME}, {"DME_BX8", "DME", DME},
            {"IHKA56", "IHKA", IHKA}, {"IHKA60", "IHKA", IHKA}, {"IHKA60_2", "IHKA", IHKA}, {"IHKA65", "IHKA", IHKA},
            {"IHKA70", "IHKA", IHKA}, {"IHKA89", "IHKA", IHKA}, {"IHKR89", "IHKR", IHKA}, {"IHKS56", "IHKS", IHKA},
            {"IHS_56", "IHS", IHKA},
            {"KOMB60", "KOMBI", KOMBI}, {"KOMB65_2", "KOMBI", KOMBI}, {"KOMBI65", "KOMBI", KOMBI},
            {"KOMBRR", "KOMBI", KOMBI}, {"KOMBRR_2", "KOMBI", KOMBI},
            {"DSC_60", "DSC", DSC}, {"DSC_60PP", "DSC", DSC}, {"DSC_85", "DSC", DSC}, {"DSC_E65", "DSC", DSC},
            {"DSC_MK60", "DSC MK60", DSC}, {"DXC8", "DXC", DSC}, {"DXC8_P", "DXC", DSC}, {"DXC_83", "DXC", DSC},
    };

    private static final HashMap<String, String[]> ENTRIES = new HashMap<>();

    static {
        for (String[] entry : TABLE) {
            ENTRIES.put(entry[0], entry);
        }
    }

    public static String getDescription(String name) {
        String[] entry = ENTRIES.get(name);
        return entry == null ? "" : entry[2];
    }

    public static String getDisplayName(String name) {
        String[] entry = ENTRIES.get(name);
        return entry == null ? name : entry[1];
    }
}
