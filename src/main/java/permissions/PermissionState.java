package permissions;

import android.content.Context;

import androidx.preference.PreferenceManager;

import util.VehiclePreferences;

// The stored exhaust flap and active sound design states, as the vehicle interface restores them
public class PermissionState {
    public static final int STATE_NOT_REQUIRED = VehiclePreferences.FLAP_STATE_NONE;
    public static final int STATE_GRANTED = VehiclePreferences.FLAP_STATE_AUTO;
    public static final int STATE_NEEDS_PAIRING = VehiclePreferences.FLAP_STATE_OPEN;
    public static final int STATE_NEEDS_RESET = VehiclePreferences.FLAP_STATE_CLOSED;

    public static int getState(Context context) {
        return VehiclePreferences.getExhaustFlapState(context);
    }

    public static boolean isGranted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VehiclePreferences.KEY_ACTIVE_SOUND_DESIGN_ON, true);
    }
}
