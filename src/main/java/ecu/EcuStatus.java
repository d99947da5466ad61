package ecu;

// Live engine and drivetrain values that readEcuStatus(...) collects from the engine ECU and CAS
public class EcuStatus {
    private int engineSpeed;
    private int engineTorque;
    private int gear;
    private int loadPercent;
    private int transmissionType;

    public void setEngineSpeed(int engineSpeed) {
        this.engineSpeed = engineSpeed;
    }

    public void setEngineTorque(int engineTorque) {
        this.engineTorque = engineTorque;
    }

    public void setGear(int gear) {
        this.gear = gear;
    }

    public void setLoadPercent(int loadPercent) {
        this.loadPercent = loadPercent;
    }

    public void setTransmissionType(int transmissionType) {
        this.transmissionType = transmissionType;
    }

    public int getEngineSpeed() {
        return engineSpeed;
    }

    public int getEngineTorque() {
        return engineTorque;
    }

    public int getGear() {
        return gear;
    }

    public int getLoadPercent() {
        return loadPercent;
    }

    public int getTransmissionType() {
        return transmissionType;
    }
}
