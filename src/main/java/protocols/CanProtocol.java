package protocols;

import initialization.InitParams;
import protocol.Request;

import java.util.List;

// BMW D-CAN: 500 kbit/s, 11-bit ids, tester 0x6F1 with the ECU address as extended address, ECU answers on 0x600 + address
public class CanProtocol extends ProtocolProvider {
    @Override
    public List<InitParams> getProtocolCommands(byte address) {
        String target = hex(address);
        return commands(
                "ATSH6" + TESTER_ADDRESS,
                "ATCEA" + target,
                address == Request.BROADCAST_ADDRESS ? "ATCRA6XX" : "ATCRA6" + target,
                "ATFCSH6" + TESTER_ADDRESS,
                "ATFCSD" + target + "300000",
                "ATFCSM1"
        );
    }

    // The app segments messages itself: raw frames (auto formatting off)
    @Override
    public List<InitParams> getResetCommands() {
        return commands("ATZ", "ATE0", "ATL0", "ATS1", "ATH0", "ATSP6", "ATAL", "ATCAF0", "ATCFC1");
    }

    @Override
    public List<InitParams> getFramedResetCommands() {
        return commands("ATZ", "ATE0", "ATL0", "ATS1", "ATH0", "ATSP6", "ATAL", "ATCAF1", "ATCFC1");
    }
}
