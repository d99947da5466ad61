package ecu;

import java.util.ArrayList;

// The parts of an ECU description file: fault texts, info memory texts and sensor value definitions.
public class DescriptionData {
    private ArrayList primaryLookups;
    private ArrayList secondaryLookups;
    private ArrayList descriptors;

    public DescriptionData(ArrayList primaryLookups, ArrayList secondaryLookups, ArrayList descriptors) {
        this.primaryLookups = primaryLookups;
        this.secondaryLookups = secondaryLookups;
        this.descriptors = descriptors;
    }

    public ArrayList getPrimaryLookups() {
        return primaryLookups;
    }

    public ArrayList getSecondaryLookups() {
        return secondaryLookups;
    }

    public ArrayList getDescriptors() {
        return descriptors;
    }
}
