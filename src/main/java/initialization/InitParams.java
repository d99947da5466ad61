package initialization;

// One adapter setup command and the check of its answer
public interface InitParams {
    String getCommand();

    boolean isValidResponse(String response);
}
