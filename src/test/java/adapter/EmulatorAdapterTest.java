package adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parsing.AdapterUtils;
import io.raldelor.bimmerlink.App;
import protocol.AckResponse;
import protocol.Request;
import protocols.CanProtocol;

@RunWith(RobolectricTestRunner.class)
public class EmulatorAdapterTest {
    @Test
    public void simAnswersTheVinReadFromItsData() {
        App.getInstance().setAdapterTypeName("sim");
        Events events = new Events();
        App.getInstance().getAdapter().connect(null, new CanProtocol(), events);
        assertEquals("connected", events.next());
        App.getInstance().getAdapter().sendWithProtocol(new Request((byte) 0x40, new byte[]{0x22, (byte) 0xF1, (byte) 0x90}), events);
        byte[] answer = ((AckResponse) events.next()).getData();
        assertEquals("62F190", AdapterUtils.toHex(answer, 0, 3));
        assertEquals(3 + 17, answer.length);
    }
}
