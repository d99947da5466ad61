package logging;

import android.util.Log;

public final class Logger {

    private static final String TAG = "BimmerLink";

    private Logger() {
    }

    private static String format(String message, Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    public static void d(String message, Object... args) {
        debug(message, args);
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void exception(Throwable throwable, String message, Object... args) {
        Log.e(TAG, format(message, args), throwable);
    }
}
