/*
 * Holds the decoded state of one fault entry: its code, active and confirmed flags, a symptom and
 * a status, each written through a setter and read back by a getter. The two text methods turn
 * symptom and status into localized strings through the given Context. ExtendedFaultStatus
 * overrides both and reads the protected status field directly.
 */
package ecu;

import android.content.Context;

import io.raldelor.bimmerlink.R;

public class FaultStatus {
    /**
     * The symptom values are powers of two, but getSymptomText compares for equality, so a
     * combination such as 3 shows as "-".
     */
    public static int SYMPTOM_NO_SYMPTOM = 0;
    public static int SYMPTOM_ABOVE_THRESHOLD = 1;
    public static int SYMPTOM_BELOW_THRESHOLD = 2;
    public static int SYMPTOM_NO_SIGNAL = 4;
    public static int SYMPTOM_IMPLAUSIBLE = 8;

    /**
     * The base getStatusText handles only status values 0 to 3; any other number shows as "-".
     */
    public static int STATUS_NOT_OCCURRED = 0;
    public static int STATUS_STORED_ONLY = 1;
    public static int STATUS_PRESENT_ONLY = 2;
    public static int STATUS_PRESENT_AND_STORED = 3;

    /**
     * Stays -1 until setCode is called.
     */
    private int errorCode = -1;
    private boolean active = false;
    private boolean confirmed = false;
    private int symptom =  SYMPTOM_NO_SYMPTOM;
    protected int status =  STATUS_NOT_OCCURRED;

    public boolean isActive() {
        return active;
    }

    public String getStatusText(Context context) {
        if (status == STATUS_NOT_OCCURRED)
            return context.getString(R.string.error_status_not_occurred);
        if (status == STATUS_STORED_ONLY)
            return context.getString(R.string.error_not_present_but_stored);
        if (status == STATUS_PRESENT_ONLY)
            return context.getString(R.string.error_present_but_not_stored);
        if (status == STATUS_PRESENT_AND_STORED)
            return context.getString(R.string.error_present_and_stored);
        return "-";
    }

    public String getSymptomText(Context context) {
        if (symptom == SYMPTOM_NO_SYMPTOM)
            return context.getString(R.string.symptom_no_symptom);
        if (symptom == SYMPTOM_NO_SIGNAL)
            return context.getString(R.string.symptom_no_signal);
        if (symptom == SYMPTOM_ABOVE_THRESHOLD)
            return context.getString(R.string.symptom_signal_above_threshold);
        if (symptom == SYMPTOM_BELOW_THRESHOLD)
            return context.getString(R.string.symptom_signal_below_threshold);
        if (symptom == SYMPTOM_IMPLAUSIBLE)
            return context.getString(R.string.symptom_signal_implausible);
        return "-";
    }

    public int getCode() {
        return errorCode;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCode(int code) {
        this.errorCode = code;
    }

    public void setSymptom(int symptom) {
        this.symptom = symptom;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
