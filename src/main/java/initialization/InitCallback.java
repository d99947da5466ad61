package initialization;

public interface InitCallback {
    void onSuccess();

    default void onFailure(Exception error) {
        onError(error);
    }

    default void onError(Exception error) {
    }
}
