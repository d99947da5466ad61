package adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Plays an ELM327 on the far side of a byte stream: each command up to '\r' gets its answer and the '>' prompt
class Elm327 extends Thread {
    final Map<String, String> answers = new HashMap<>();
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final InputStream in;
    private final OutputStream out;

    Elm327(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        StringBuilder command = new StringBuilder();
        try {
            while (true) {
                // polls: a pipe's reader would only wake on a flush or after a second
                if (in.available() == 0) {
                    Thread.sleep(1);
                    continue;
                }
                int c = in.read();
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                String line = command.toString();
                command.setLength(0);
                received.add(line);
                String answer = answers.containsKey(line) ? answers.get(line)
                        : line.equals("ATZ") ? "ELM327 v1.5" : line.startsWith("AT") ? "OK" : "NO DATA";
                out.write((answer + "\r\r>").getBytes());
                out.flush();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }
}
