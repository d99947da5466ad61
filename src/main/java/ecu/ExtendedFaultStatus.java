/*
 * Replaces the base class's four-state status text with a table of specific numeric status codes,
 * each shown as one of three messages, and always gives "-" as the symptom text. It reads only the
 * inherited status field, which is set through setStatus.
 */
package ecu;

import android.content.Context;

import io.raldelor.bimmerlink.R;

public class ExtendedFaultStatus extends FaultStatus {

    public ExtendedFaultStatus() {

    }

    /**
     * The stored codes come in pairs n and n + 1: for 4, 8, 12, 32, 36, 40 and 44, the even code
     * means stored but not present and the odd one means present and stored. The listed values
     * from 68 to 77 and from 96 to 109 all mean present, whether even or odd. Any other value,
     * including the base class constants 0 to 3, gives "-".
     */
    @Override
    public String getStatusText(Context context) {
        if (status == 4) {
            return context.getString(R.string.error_not_present_but_stored);
        } else if (status == 5) {
            return context.getString(R.string.error_present_and_stored);
        } else if (status == 96) {
            return context.getString(R.string.error_present);
        } else if (status == 97) {
            return context.getString(R.string.error_present);
        } else if (status == 100) {
            return context.getString(R.string.error_present);
        } else if (status == 101) {
            return context.getString(R.string.error_present);
        } else if (status == 8) {
            return context.getString(R.string.error_not_present_but_stored);
        } else if (status == 9) {
            return context.getString(R.string.error_present_and_stored);
        } else if (status == 104) {
            return context.getString(R.string.error_present);
        } else if (status == 105) {
            return context.getString(R.string.error_present);
        } else if (status == 108) {
            return context.getString(R.string.error_present);
        } else if (status == 109) {
            return context.getString(R.string.error_present);
        } else if (status == 12) {
            return context.getString(R.string.error_not_present_but_stored);
        } else if (status == 13) {
            return context.getString(R.string.error_present_and_stored);
        } else if (status == 68) {
            return context.getString(R.string.error_present);
        } else if (status == 69) {
            return context.getString(R.string.error_present);
        } else if (status == 72) {
            return context.getString(R.string.error_present);
        } else if (status == 73) {
            return context.getString(R.string.error_present);
        } else if (status == 44) {
            return context.getString(R.string.error_not_present_but_stored);
        } else if (status == 45) {
            return context.getString(R.string.error_present_and_stored);
        } else if (status == 76) {
            return context.getString(R.string.error_present);
        } else if (status == 77) {
            return context.getString(R.string.error_present);
        } else if (status == 32) {
            return context.getString(R.string.error_not_present_but_stored);
        } else if (status == 33) {
            return context.getString(R.string.error_present_and_stored);
        } else if (status == 36) {
            return context.getString(R.string.error_not_present_but_stored);
        } else if (status == 37) {
            return context.getString(R.string.error_present_and_stored);
        } else if (status == 40) {
            return context.getString(R.string.error_not_present_but_stored);
        } else if (status == 41) {
            return context.getString(R.string.error_present_and_stored);
        }else
            return "-";
    }

    /**
     * Any symptom set through setSymptom is ignored here.
     */
    @Override
    public String getSymptomText(Context context) {
        return "-";
    }

}
