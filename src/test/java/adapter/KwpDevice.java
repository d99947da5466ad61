package adapter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import parsing.AdapterUtils;

// Plays an adapter that takes KWP frames (format byte, target, source, [length], data, checksum): echoes each
// request if asked to, then sends the answers given for its data (none for ""), each framed from its ECU; "=" sends
// raw bytes
class KwpDevice extends Thread {
    final Map<String, String> answers = new HashMap<>();
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final DataInputStream in;
    private final OutputStream out;
    private final boolean echo;

    KwpDevice(InputStream in, OutputStream out, boolean echo) {
        this.in = new DataInputStream(in);
        this.out = out;
        this.echo = echo;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] header = new byte[4];
                in.readFully(header, 0, 3);
                int headerLength = (header[0] & 0x3F) == 0 ? 4 : 3;
                int length = headerLength == 4 ? in.readUnsignedByte() : header[0] & 0x3F;
                header[3] = (byte) length;
                byte[] frame = new byte[headerLength + length + 1];
                System.arraycopy(header, 0, frame, 0, headerLength);
                in.readFully(frame, headerLength, length + 1);
                String data = AdapterUtils.toHex(frame, headerLength, length);
                received.add(data);
                if (echo) {
                    out.write(frame);
                }
                String answer = answers.containsKey(data) ? answers.get(data) : "7F" + data.substring(0, 2) + "11";
                for (String item : answer.isEmpty() ? new String[0] : answer.split(" ")) {
                    out.write(item.startsWith("=") ? AdapterUtils.hexToBytes(item.substring(1)) : frame(frame[1], item));
                }
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    static byte[] frame(byte source, String data) {
        byte[] bytes = AdapterUtils.hexToBytes(data);
        byte[] frame = new byte[bytes.length + 4];
        frame[0] = (byte) (0x80 | bytes.length);
        frame[1] = (byte) 0xF1;
        frame[2] = source;
        System.arraycopy(bytes, 0, frame, 3, bytes.length);
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] += frame[i];
        }
        return frame;
    }
}
