package util;

public class ExceptionFormatter {
    public static String format(Throwable throwable) {
        return String.valueOf(throwable);
    }
}
