package adapter;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

// An FTDI chip's bulk endpoints: what the app writes goes to the device's input, what the device writes comes back
// in packets led by the chip's two modem status bytes (Robolectric's connection only records what is written)
@Implements(UsbDeviceConnection.class)
public class ShadowFtdiConnection extends ShadowUsbDeviceConnection {
    static boolean claimable = true;
    static PipedInputStream deviceInput;
    static PipedOutputStream deviceOutput;
    private static PipedOutputStream toDevice;
    private static PipedInputStream fromDevice;

    static void reset() throws IOException {
        claimable = true;
        deviceInput = new PipedInputStream(4096);
        toDevice = new PipedOutputStream(deviceInput);
        fromDevice = new PipedInputStream(4096);
        deviceOutput = new PipedOutputStream(fromDevice);
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return claimable;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                toDevice.write(buffer, offset, length);
                toDevice.flush();
                return length;
            }
            long end = System.currentTimeMillis() + timeout;
            while (fromDevice.available() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(1);
            }
            int count = Math.min(fromDevice.available(), Math.min(length, endpoint.getMaxPacketSize()) - 2);
            buffer[offset] = 0x01;
            buffer[offset + 1] = 0x60;
            return 2 + fromDevice.read(buffer, offset + 2, count);
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
