package protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import parsing.AdapterUtils;
import io.raldelor.bimmerlink.communication.can.exceptions.ResponseMessageException;

public class AckResponseTest {
    @Test
    public void parseReadsPositiveNegativeAndPendingAnswers() throws Exception {
        // raw frames with the tester's address, after a "response pending"
        AckResponse positive = AckResponse.parse("F1 03 7F 22 78 00 00 00\r\rF1 04 62 10 0C 05 00 00\r\r>");
        assertEquals("62100C05", AdapterUtils.toHex(positive.getData()));
        assertFalse(positive.isNegative());
        // the adapter's own formatting of a long answer
        assertEquals("62F190414243444546", AdapterUtils.toHex(AckResponse.parse("009\r0: 62 F1 90 41 42 43\r1: 44 45 46 00 00 00 00\r>").getData()));

        AckResponse negative = AckResponse.parse("7F 22 31\r>");
        assertTrue(negative.isNegative());
        assertEquals(0x31, negative.getErrorCode());
        assertFalse(negative.isPending());
        assertTrue(AckResponse.parse("F1 03 7F 31 78").isPending());

        assertThrows(ResponseMessageException.class, () -> AckResponse.parse(">"));
        assertThrows(ResponseMessageException.class, () -> AckResponse.parse("F1 10 09 62 F1 90 41 42\r>"));
        assertThrows(ResponseMessageException.class, () -> AckResponse.parse("62 F1 9"));
    }

    @Test
    public void aLongAnswerInTheAdaptersFormatAfterResponsePendingIsTheAnswer() throws Exception {
        AckResponse vin = AckResponse.parse("7F 22 78\r014\r0: 62 F1 90 57 42 41\r1: 50 48 37 31 30 30 30\r2: 41 30 30 30 30 30 31\r\r>");
        assertEquals("62F190" + AdapterUtils.toHex("WBAPH71000A000001".getBytes()), AdapterUtils.toHex(vin.getData()));
    }
}
