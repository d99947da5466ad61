package util;

import android.content.Context;

import io.raldelor.bimmerlink.R;

public class ThemeHelper {
    public static int getThemeResId(Context context, boolean noActionBar) {
        return noActionBar ? R.style.AppTheme_NoActionBar : R.style.AppTheme;
    }
}
