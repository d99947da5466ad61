/*
 * Simulates an adapter by answering commands from a JSON map of canned replies loaded from the
 * app's assets. connect only records the protocol and reports success, and the connection always
 * counts as open. Each send posts its answer through a Handler with a 1 ms delay, so the callback
 * runs later on the looper of the calling thread. Replies are looked up under a key built from the
 * current protocol number and the upper-cased command.
 */
package adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import protocols.ProtocolProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.communication.adapter.exceptions.AdapterException;
import parsing.AdapterUtils;
import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EmulatorAdapter extends Adapter {
    /**
     * Maps keys to reply text; stays empty if the asset cannot be read.
     */
    private Map responses = new HashMap();

    public EmulatorAdapter(Context context, String filepath) {
        super(context);

        try {
            InputStream resourceStream = App.getInstance().getContext().getAssets().open(filepath);
            InputStreamReader reader = new InputStreamReader(resourceStream, "UTF-8");
            JsonReader streamReader = new JsonReader(reader);

            Gson gson = new GsonBuilder().create();
            // Keys and values are read as strings; an IOException from opening or parsing leaves
            // the map empty.
            responses = gson.fromJson(streamReader, new TypeToken<Map<String, String>>(){}.getType());

            reader.close();
        } catch (IOException e) { }
    }

    @Override
    public void connect(BluetoothDevice device, ProtocolProvider protocol, ConnectionCallback callback) {
        this.protocol = protocol;
        callback.onConnected();
    }

    @Override
    public void disconnect() { }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isFramed() {
        return true;
    }

    @Override
    public void send(final String command, final RawResponseCallback callback) {
        if (!isConnected()) {
            callback.onError(new AdapterException("Not connected"));
            return;
        }
        Logger.d("Sending: %s", command.toUpperCase());

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // E.g. protocol 0x0a and command "01 0c" give the key "{0A}01 0C", since the whole
                // key is upper-cased after formatting.
                String key = String.format(Locale.getDefault(), "{%02x}%s", getCurrentProtocol(), command);
                String response = null;
                key = key.toUpperCase();

                // Order matters: ATZ gets a fixed identity string and any other AT command gets
                // OK. Only then is the map consulted, and unmatched commands containing " 0" get
                // an empty reply before the final NO DATA.
                if (command.equals("ATZ")) {
                    response = "ELM327 v1.5";
                } else if (command.substring(0, 2).equals("AT")) {
                    response = "OK";
                }
                else if (responses.get(key) != null) {
                    response = (String) responses.get(key);
                } else if (command.contains(" 0")) {
                    response = "";
                } else {
                    response = "NO DATA";
                }

                Logger.d("Received: %s", response);

                // Canned replies go through the same error check as real adapters, so a map entry
                // holding an error reply reaches onError.
                if (AdapterUtils.isErrorResponse(response)) {
                    callback.onError(new AdapterException("Received adapter error response."));
                    return;
                }

                callback.onResponse(response);
            }
        }, 1);
    }
}
