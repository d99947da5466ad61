package ecu;

// Marks a vehicle interface that works offline, without a car to read live values from
public interface SpecializedEcu {
}
