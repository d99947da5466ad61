// Stands in for usb-serial-for-android's FtdiSerialDriver (the library is not served by Maven Central).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class FtdiSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    public FtdiSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.singletonList(new FtdiSerialPort());
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    public class FtdiSerialPort implements UsbSerialPort {
        // FTDI vendor requests (host to device)
        private static final int REQUEST_TYPE_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        private static final int SIO_RESET = 0;
        private static final int SIO_SET_BAUD_RATE = 3;
        private static final int SIO_SET_DATA = 4;
        private static final int SIO_SET_LATENCY_TIMER = 9;
        private static final int CHANNEL_A = 1;
        private static final int CONTROL_TIMEOUT_MS = 5000;
        // Every packet the chip sends starts with two modem status bytes
        private static final int STATUS_LENGTH = 2;
        // Codes for a baud divisor's fraction in eighths
        private final int[] fractionCodes = {0, 3, 2, 4, 1, 5, 6, 7};

        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            usbInterface = device.getInterface(0);
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim USB interface");
            }
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            this.connection = connection;
            control(SIO_RESET, 0, CHANNEL_A);
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                return;
            }
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Divisor of the 3 MHz base clock, in eighths
            int divisor = (24000000 + baudRate / 2) / baudRate;
            int encoded = (divisor >> 3) | (fractionCodes[divisor & 7] << 14);
            control(SIO_SET_BAUD_RATE, encoded & 0xFFFF, encoded >> 16);

            int stopBitsCode = stopBits == STOPBITS_1 ? 0 : 2;
            control(SIO_SET_DATA, dataBits | (parity << 8) | (stopBitsCode << 11), CHANNEL_A);
        }

        public void setLatencyTimer(int latencyMs) throws IOException {
            control(SIO_SET_LATENCY_TIMER, latencyMs, CHANNEL_A);
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            byte[] packets = new byte[dest.length];
            int length = connection.bulkTransfer(readEndpoint, packets, packets.length, timeoutMillis);
            if (length <= 0) {
                return 0;
            }

            int packetSize = readEndpoint.getMaxPacketSize();
            int count = 0;
            for (int start = 0; start < length; start += packetSize) {
                int dataLength = Math.min(packetSize, length - start) - STATUS_LENGTH;
                if (dataLength > 0) {
                    System.arraycopy(packets, start + STATUS_LENGTH, dest, count, dataLength);
                    count += dataLength;
                }
            }
            return count;
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            int offset = 0;
            while (offset < src.length) {
                int written = connection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeoutMillis);
                if (written < 0) {
                    throw new IOException("USB write failed");
                }
                offset += written;
            }
        }

        private void control(int request, int value, int index) throws IOException {
            int result = connection.controlTransfer(REQUEST_TYPE_OUT, request, value, index, null, 0, CONTROL_TIMEOUT_MS);
            if (result < 0) {
                throw new IOException("USB control request " + request + " failed");
            }
        }
    }
}
