package command;

// Outcome of a command without a result; implementors override the success and failure names they use
public interface Completion {
    default void onSuccess() {
        onComplete();
    }

    default void onComplete() {
    }

    default void complete() {
        onSuccess();
    }

    default void onFailure(Exception error) {
        onError(error);
    }

    default void onError(Exception error) {
    }
}
