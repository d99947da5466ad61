package protocols;

import initialization.InitParams;

import java.util.List;

// BMW KWP2000 on the K-line (ISO 14230, fast init): header format 0x80, ECU address, tester 0xF1
public class KlineProtocol extends ProtocolProvider {
    @Override
    public List<InitParams> getProtocolCommands(byte address) {
        return commands("ATSH80" + hex(address) + TESTER_ADDRESS);
    }

    // Headers on, framed or not: the answer is read with its format byte, addresses and checksum
    @Override
    public List<InitParams> getResetCommands() {
        return commands("ATZ", "ATE0", "ATL0", "ATS1", "ATH1", "ATSP5", "ATKW0");
    }

    @Override
    public List<InitParams> getFramedResetCommands() {
        return getResetCommands();
    }
}
