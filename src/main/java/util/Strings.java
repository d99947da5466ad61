package util;

import android.text.TextUtils;

public class Strings {
    public static String join(String delimiter, Iterable<?> items) {
        return TextUtils.join(delimiter, items);
    }
}
