package ecu;

// One light of a light module: its status position, the id the module knows it by, its label and its status
public class LightItem {
    private final int index;
    private final byte id;
    private final int name;
    private boolean enabled;

    public LightItem(int index, byte id, int name) {
        this.index = index;
        this.id = id;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public byte getId() {
        return id;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
