/*
 * Connects to a USB serial adapter and talks to it in text commands, turning protocol-tagged
 * requests into command strings and parsing the text replies. connect opens the first USB serial
 * port it finds and then runs resetProtocol, and only reports onConnected once that reset
 * succeeds. dispatchRequest compares each request's protocol with currentProtocol and runs
 * configureProtocol first when they differ. send appends a carriage return and runs the string on
 * a CommandTask, handing back the cleaned reply text. currentProtocol holds -1 whenever no
 * protocol is known to be set, which forces the next request to reconfigure the adapter.
 */
package adapter;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import io.raldelor.bimmerlink.communication.adapter.exceptions.DCANUSBInterfaceException;
import io.raldelor.bimmerlink.communication.can.exceptions.ResponseMessageException;

import protocol.AckResponse;
import protocol.Request;
import protocols.ProtocolProvider;
import initialization.Initializer;
import initialization.InitCallback;
import parsing.AtResponse;
import logging.Logger;

import java.io.IOException;
import java.util.List;

public class FtdiAdapter extends Adapter {

    public UsbSerialPort port;
    public CommandTask commandTask;

    public FtdiAdapter(Context context) {
        super(context);
    }

    @Override
    public void send(String command, RawResponseCallback callback) {
        Logger.d("Sending: " + command);
        // The carriage return ends the command line. Callers pass the bare command without it.
        command += "\r";

        // Each call replaces commandTask, so disconnect can cancel only the most recently started
        // command.
        commandTask = new CommandTask(port, command, new CommandTask.ResultListener() {
            @Override
            public void onResult(String result) {
                // Replies are run through AtResponse before logging and delivery, so callbacks
                // receive the cleaned text rather than the raw bytes.
                String parsed = new AtResponse(result).getCleanedText();
                Logger.d("Received: " + parsed);
                callback.onResponse(parsed);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });

        commandTask.execute();
    }

    @Override
    public boolean isFramed() {
        return true;
    }

    @Override
    protected void configureProtocol(byte protocolId, ProtocolCallback callback) {
        new Initializer(this, protocol.getFramedProtocolCommands(protocolId)).start(new InitCallback() {
            @Override
            public void onSuccess() {
                // currentProtocol is recorded only after every command has succeeded. On failure
                // it is set back to -1, so the next dispatchRequest tries the configuration again.
                currentProtocol = protocolId;
                callback.onSuccess();
            }

            @Override
            public void onError(Exception error) {
                currentProtocol = -1;
                callback.onError(error);
            }
        });
    }

    @Override
    protected void resetProtocol(ProtocolCallback callback) {
        // The protocol is cleared before the reset starts, so a reset that fails part-way still
        // leaves the adapter marked as unconfigured.
        currentProtocol = -1;

        new Initializer(this, protocol.getFramedResetCommands()).start(new InitCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void connect(BluetoothDevice device, ProtocolProvider provider, final ConnectionCallback callback) {
        this.protocol = provider;
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        if (drivers.isEmpty()) {
            Logger.d("No USB drivers available.");
            callback.onFailure(new ConnectionException(ConnectionException.Type.USB_NO_DRIVERS_AVAILABLE));
            return;
        }

        // Only the first driver and, further down, its first port are used. Any other attached
        // serial devices are ignored.
        UsbSerialDriver driver = drivers.get(0);

        // Without permission, the system is asked to show its grant prompt, and the answer is
        // broadcast with UsbAdapter's permission action. This attempt fails at once, so connect
        // must be called again after the user has granted access.
        if (!usbManager.hasPermission(driver.getDevice())) {
            PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(UsbAdapter.USB_PERMISSION_ACTION), PendingIntent.FLAG_IMMUTABLE);
            usbManager.requestPermission(driver.getDevice(), intent);
            Logger.d("No USB permission");
            callback.onFailure(new DCANUSBInterfaceException("No USB permission", DCANUSBInterfaceException.MISSING_PERMISSION));
            return;
        }

        final UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());

        if (connection == null) {
            Logger.d("Connection unavailable.");
            callback.onFailure(new ConnectionException(ConnectionException.Type.USB_OPEN_CONNECTION_FAILED));
            return;
        }

        port = driver.getPorts().get(0);

        try {
            port.open(connection);
            // The port runs at 115200 baud, 8 data bits, 1 stop bit and no parity.
            port.setParameters(115200, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

            if (port instanceof FtdiSerialDriver.FtdiSerialPort) {
                ((FtdiSerialDriver.FtdiSerialPort) port).setLatencyTimer(1);
            }
        } catch (IOException e) {
            try {
                // Closing is attempted even though open may have failed, and any error from
                // closing is ignored so that the failure reported is the open failure.
                port.close();
            } catch (IOException ignored) {}

            Logger.d("Port could not be opened.");
            callback.onFailure(new DCANUSBInterfaceException("Port could not be opened.", DCANUSBInterfaceException.PORT_OPEN_FAILED));
            return;
        }

        resetProtocol(new ProtocolCallback() {
            @Override
            public void onError(Exception error) {
                // A failed reset closes the port again before the failure is reported, so the port
                // is not left open.
                disconnect();
                callback.onFailure(new DCANUSBInterfaceException("Adapter could not be configured.", DCANUSBInterfaceException.CONFIGURATION_FAILED));
            }

            @Override
            public void onSuccess() {
                callback.onConnected();
            }
        });

    }

    @Override
    public void disconnect() {
        if (commandTask != null) {
            commandTask.cancel(true);
        }

        try {
            if (port != null) {
                port.close();
            }
        } catch (IOException ignored) {

        }
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void dispatchRequest(final Request request, final MessageCallback callback) {
        // An empty command string is rejected before anything is sent to the adapter.
        if (request.toString().isEmpty()) {
            callback.onError(new Exception("Empty message."));
            return;
        }

        // On a protocol change, the request is not sent from here. Once configuration succeeds it
        // is handed to sendWithProtocol.
        if (request.getProtocol() != currentProtocol) {
            configureProtocol(request.getProtocol(), new ProtocolCallback() {
                @Override
                public void onSuccess() {
                    sendWithProtocol(request, callback);
                }

                @Override
                public void onError(Exception error) {
                    callback.onError(new Exception("Adapter could not be configured."));
                }
            });
            return;
        }

        String command = request.toString();
        if (request.expectsNoResponse()) {
            // A trailing " 0" is added to the command when the request expects no reply.
            command += " 0";
        }

        send(command, new RawResponseCallback() {
            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }

            @Override
            public void onResponse(String response) {
                // For requests that expect no reply, whatever text comes back is dropped and the
                // callback gets null.
                if (request.expectsNoResponse()) {
                    callback.onResponse(null);
                    return;
                }

                // The text is checked for an error string first. Only text that passes this check
                // is parsed into an AckResponse, and parse failures are passed to onError.
                final AtResponse atResponse = new AtResponse(response);

                if (atResponse.isError()) {
                    callback.onError(new Exception("Received error string"));
                    return;
                }

                try {
                    AckResponse parsed = AckResponse.parse(response);
                    callback.onResponse(parsed);
                } catch (ResponseMessageException e) {
                    callback.onError(e);
                }
            }
        });
    }

}
