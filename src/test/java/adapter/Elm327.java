package adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Plays an ELM327: each command up to '\r' gets its answer and the '>' prompt, read from a byte stream or handed in
class Elm327 extends Thread {
    final Map<String, String> answers = new HashMap<>();
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final InputStream in;
    private final OutputStream out;

    Elm327() {
        this(null, null);
    }

    Elm327(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        if (in != null) {
            setDaemon(true);
            start();
        }
    }

    String answer(String command) {
        received.add(command);
        return (answers.containsKey(command) ? answers.get(command)
                : command.equals("ATZ") ? "ELM327 v1.5" : command.startsWith("AT") ? "OK" : "NO DATA") + "\r\r>";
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
                out.write(answer(command.toString()).getBytes());
                command.setLength(0);
                out.flush();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }
}
