/*
 * Connects to a USB serial interface and exchanges binary diagnostic frames with it instead of
 * text commands. connect opens the first port and sends one configuration request through
 * resetProtocol before reporting success. sendWithProtocol adds the frame header and starts a
 * UsbTransferTask. That task writes the frame, checks the echo, reads the reply and reports back
 * on the main thread through the ResponseListener passed to startTransfer. callback, readListener
 * and transferTask are overwritten on every request, so each one refers to the latest exchange.
 */
package adapter;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import protocol.AckResponse;
import protocol.DiagResponse;
import protocol.Request;
import protocols.ProtocolProvider;
import command.Completion;
import initialization.InitParams;
import logging.Logger;

import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import io.raldelor.bimmerlink.communication.adapter.exceptions.DCANUSBInterfaceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class UsbAdapter extends Adapter {
    /**
     * The permission broadcast action is also used by FtdiAdapter when it asks for USB access.
     */
    public static String USB_PERMISSION_ACTION = "io.raldelor.bimmerlink.USB_PERMISSION";

    public UsbSerialPort port;
    public ResponseListener readListener;
    public MessageCallback callback;
    public UsbTransferTask transferTask;

    public UsbAdapter(Context context) {
        super(context);
    }

    @Override
    public void send(String command, RawResponseCallback callback) {

    }

    @Override
    public boolean isFramed() {
        return true;
    }

    @Override
    protected void resetProtocol(ProtocolCallback callback) {
        // The configuration request is passed through sendWithProtocol like any other request.
        Request configureRequest = new Request((byte) 0xF1, new byte[]{(byte) 0xFD, (byte) 0xFD}, true);

        sendWithProtocol(configureRequest, new MessageCallback() {
            @Override
            public void onError(Exception error) {
                callback.onError(new Exception("Adapter could not be configured."));
            }

            @Override
            public void onResponse(AckResponse response) {
                // Any reply counts as success, including the null result delivered when the
                // transfer skips reading a response.
                callback.onSuccess();
            }
        });
    }

    @Override
    public void connect(BluetoothDevice device, ProtocolProvider provider, final ConnectionCallback callback) {
        protocol = provider;
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        if (drivers.isEmpty()) {
            Logger.d("No USB drivers available.");
            callback.onFailure(new ConnectionException(ConnectionException.Type.USB_NO_DRIVERS_AVAILABLE));
            return;
        }

        UsbSerialDriver driver = drivers.get(0);

        // Without permission, the system grant prompt is requested and this attempt fails at once,
        // so connect has to be called again after access is granted.
        if (!usbManager.hasPermission(driver.getDevice())) {
            PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION_ACTION), PendingIntent.FLAG_IMMUTABLE);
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
            // The port runs at 115200 baud, 8 data bits, 1 stop bit and no parity, with no further
            // chip-specific tuning.
            port.setParameters(115200, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (IOException e) {
            try {
                port.close();
            } catch (IOException ignored) {}

            Logger.d("Port could not be opened.");
            callback.onFailure(new DCANUSBInterfaceException("Port could not be opened.", DCANUSBInterfaceException.PORT_OPEN_FAILED));
            return;
        }

        resetProtocol(new ProtocolCallback() {
            @Override
            public void onError(Exception error) {
                // disconnect closes the port before the configuration failure is reported to the
                // caller.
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

        if (transferTask != null) {
            // Cancelling with interrupt allowed stops the task's read loop, which checks
            // isCancelled between reads.
            transferTask.cancel(true);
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
        // Connected means only that the port is open. It does not show whether the interface
        // answered the configuration request.
        if (port != null) {
            return port.isOpen();
        } else {
            return false;
        }
    }

    @Override
    public void sendAndValidate(InitParams params, Completion completion) {
        // Completes at once without sending anything to the port.
        completion.complete();
    }

    @Override
    public void sendWithProtocol(Request request, MessageCallback callback) {
        this.callback = callback;

        byte[] header;

        // If the data is at most 0x3F bytes long, the length goes into the low six bits of the
        // first byte. For example, 5 bytes give a first byte of 0x85, followed by the protocol
        // byte and 0xF1. Longer data gets a first byte of 0x80 and a fourth header byte holding
        // the length, so 100 bytes give 0x80, protocol, 0xF1, 0x64.
        if (request.getData().length > 0x3F) {
            header = new byte[]{
                    (byte) 0x80,
                    request.getProtocol(),
                    (byte) 0xF1,
                    (byte) request.getData().length
            };
        } else {
            header = new byte[]{
                    (byte) (0x80 | request.getData().length),
                    request.getProtocol(),
                    (byte) 0xF1
            };
        }

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        try {
            byteStream.write(header);
            byteStream.write(request.getData());
        } catch (IOException e) {
            this.callback.onError(new Exception("Message could not be assembled."));
        }

        // The frame is passed on without its checksum, because UsbTransferTask appends the
        // checksum just before writing.
        startTransfer(byteStream.toByteArray(), request.expectsNoResponse(), new ResponseListener() {
            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }

            @Override
            public void onResult(DiagResponse response) {
                // Successful results are delivered through the callback field, which was set at
                // the start of this call.
                UsbAdapter.this.callback.onResponse(response);
            }
        });
    }

    private void startTransfer(byte[] data, Boolean skipResponse, final ResponseListener listener) {
        // readListener is the listener the task's results are forwarded to. The task itself calls
        // back on the main thread when it finishes.
        readListener = listener;
        transferTask = new UsbTransferTask(port, data, skipResponse, new UsbTransferTask.TransferListener() {
            @Override
            public void onError(Exception error) {
                readListener.onError(error);
            }

            @Override
            public void onResult(DiagResponse response) {
                readListener.onResult(response);
            }
        });

        transferTask.execute();
    }

    /**
     * Receives the outcome of one transfer. onResult gets null when the request expected no
     * response.
     */
    public interface ResponseListener {
        void onResult(DiagResponse response);
        void onError(Exception ex);
    }

}
