package protocol;

// An answer read from a framed adapter (K-line frame, ENET, USB): the data bytes without header and checksum
public class DiagResponse extends AckResponse {
    public DiagResponse(byte[] data) {
        super(data);
    }
}
