package parsing;

// An ELM327 answer as read from the adapter: echo-free text up to the '>' prompt
public class AtResponse {
    private final String cleanedText;

    public AtResponse(String text) {
        String cleaned = text == null ? "" : text.replace(">", "").replace("SEARCHING...", "");
        cleanedText = cleaned.replace('\r', '\n').trim();
    }

    public String getCleanedText() {
        return cleanedText;
    }

    public boolean isError() {
        return AdapterUtils.isErrorResponse(cleanedText);
    }
}
