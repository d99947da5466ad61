package initialization;

// An AT command whose answer must contain the expected text
public class InitCommand implements InitParams {
    private final String command;
    private final String expectedResponse;

    public InitCommand(String command) {
        this(command, "OK");
    }

    public InitCommand(String command, String expectedResponse) {
        this.command = command;
        this.expectedResponse = expectedResponse;
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public boolean isValidResponse(String response) {
        return response != null && response.toUpperCase().contains(expectedResponse);
    }
}
