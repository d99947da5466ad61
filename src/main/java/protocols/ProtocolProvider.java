package protocols;

import initialization.InitCommand;
import initialization.InitParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// The ELM327 setup of one bus type: commands after connecting (reset) and before talking to an ECU (protocol)
public abstract class ProtocolProvider {
    protected static final String TESTER_ADDRESS = "F1";

    public abstract List<InitParams> getProtocolCommands(byte address);

    public abstract List<InitParams> getResetCommands();

    // For adapters that segment and join long messages themselves (auto formatting on)
    public List<InitParams> getFramedProtocolCommands(byte address) {
        return getProtocolCommands(address);
    }

    public abstract List<InitParams> getFramedResetCommands();

    protected static String hex(byte value) {
        return String.format(Locale.ROOT, "%02X", value);
    }

    protected static List<InitParams> commands(String... commands) {
        List<InitParams> list = new ArrayList<>();
        for (String command : commands) {
            list.add(command.equals("ATZ") ? new InitCommand(command, "ELM") : new InitCommand(command));
        }
        return list;
    }
}
