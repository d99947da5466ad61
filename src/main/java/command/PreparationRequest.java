package command;

import java.util.Locale;

import initialization.InitCommand;

// Sets the adapter's answer timeout (ATST, steps of 4 ms, at most 0x3FC = 1020 ms)
public class PreparationRequest extends InitCommand {
    public PreparationRequest(int timeoutMs) {
        super(String.format(Locale.ROOT, "ATST%02X", Math.min(Math.max(timeoutMs, 0), 0x3FC) / 4));
    }
}
