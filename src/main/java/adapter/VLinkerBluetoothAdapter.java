package adapter;

import android.content.Context;

import protocol.AckResponse;
import protocol.Request;
import initialization.InitCallback;
import initialization.Initializer;
import parsing.AtResponse;
import io.raldelor.bimmerlink.communication.can.exceptions.ResponseMessageException;

import java.util.ArrayList;

// vLinker adapters over classic Bluetooth, in the framed mode VLinkerWifiAdapter uses
public class VLinkerBluetoothAdapter extends BluetoothSocketAdapter {
    public VLinkerBluetoothAdapter(Context context) {
        super(context);
    }

    @Override
    protected ArrayList getSupportedDeviceNames() {
        ArrayList supportedDeviceNames = new ArrayList();
        supportedDeviceNames.add("vLinker MC-Android");
        supportedDeviceNames.add("vLinker MC-IOS");
        supportedDeviceNames.add("vLinker BM-Android");
        supportedDeviceNames.add("vLinker BM-IOS");
        return supportedDeviceNames;
    }

    @Override
    public boolean isFramed() {
        return true;
    }

    @Override
    protected void configureProtocol(final byte protocolId, final ProtocolCallback callback) {
        new Initializer(this, protocol.getFramedProtocolCommands(protocolId)).start(new InitCallback() {
            @Override public void onSuccess() {
                currentProtocol = protocolId;
                callback.onSuccess();
            }

            @Override public void onFailure(Exception e) {
                currentProtocol = -1;
                callback.onFailure(e);
            }
        });
    }

    @Override
    protected void resetProtocol(final ProtocolCallback callback) {
        currentProtocol = -1;
        new Initializer(this, protocol.getFramedResetCommands()).start(new InitCallback() {
            @Override public void onFailure(Exception e) {
                callback.onFailure(e);
            }

            @Override public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void dispatchRequest(final Request request, final MessageCallback callback) {
        if (request.getFrames().isEmpty()) {
            callback.onError(new Exception("Empty message."));
            return;
        }

        if (request.getProtocol() != currentProtocol) {
            configureProtocol(request.getProtocol(), new ProtocolCallback() {
                @Override public void onSuccess() {
                    sendWithProtocol(request, callback);
                }

                @Override public void onFailure(Exception e) {
                    callback.onError(new Exception("Adapter could not be configured."));
                }
            });
            return;
        }

        if (request.expectsNoResponse()) {
            callback.onResponse(null);
            return;
        }

        send(request.toString(), new RawResponseCallback() {
            @Override public void onError(Exception error) {
                callback.onError(error);
            }

            @Override public void onResponse(String message) {
                if (new AtResponse(message).isError()) {
                    callback.onError(new Exception("Received error string"));
                    return;
                }

                try {
                    callback.onResponse(AckResponse.parse(message));
                } catch (ResponseMessageException e) {
                    callback.onError(e);
                }
            }
        });
    }
}
