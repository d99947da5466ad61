package io.raldelor.bimmerlink.exceptions;

import android.content.Context;

public class ErrorRecovery {
    private final String title;
    private final String message;
    private final boolean retryable;
    private final RecoveryAction action;

    public ErrorRecovery(String title, String message, boolean retryable, RecoveryAction action) {
        this.title = title;
        this.message = message;
        this.retryable = retryable;
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public RecoveryAction getAction() {
        return action;
    }

    public static class RecoveryAction {
        private final String label;
        private final Handler handler;

        public RecoveryAction(String label, Handler handler) {
            this.label = label;
            this.handler = handler;
        }

        public String getLabel() {
            return label;
        }

        public Handler getHandler() {
            return handler;
        }

        public interface Handler {
            void run(Context context);
        }
    }
}
