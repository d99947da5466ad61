package util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class VehiclePreferences {
    public static final String KEY_EXHAUST_FLAP_STATE = "exhaust_flap_state";
    public static final String KEY_ACTIVE_SOUND_DESIGN_ON = "active_sound_design_on";

    public static final int FLAP_STATE_NONE = 0;
    public static final int FLAP_STATE_AUTO = 1;
    public static final int FLAP_STATE_OPEN = 2;
    public static final int FLAP_STATE_CLOSED = 3;

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getExhaustFlapState(Context context) {
        return preferences(context).getInt(KEY_EXHAUST_FLAP_STATE, FLAP_STATE_NONE);
    }

    public static void setExhaustFlapState(Context context, int state) {
        preferences(context).edit().putInt(KEY_EXHAUST_FLAP_STATE, state).apply();
    }

    public static void setActiveSoundDesignOn(Context context, boolean on) {
        preferences(context).edit().putBoolean(KEY_ACTIVE_SOUND_DESIGN_ON, on).apply();
    }
}
