/*
 * Talks to a BLE adapter through one GATT service that has a notify characteristic for incoming
 * text and a write characteristic for outgoing bytes. During discovery the GATT callback checks
 * that service, then queues an MTU request and enables notifications. Notification chunks are
 * appended to a buffer until the buffer ends with '>'. The whole text is then cleaned through
 * AtResponse and handed to the callback stored by the most recent write. Only one callback is held
 * at a time, so replies to overlapping writes all go to the latest caller.
 */
package adapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import parsing.AtResponse;
import parsing.AdapterUtils;
import logging.Logger;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

import java.util.UUID;

public class BleAdapter extends no.nordicsemi.android.ble.BleManager {
    /**
     * Service and characteristic UUIDs matched during discovery; notifyUuid delivers incoming data
     * and writeUuid takes outgoing commands.
     */
    public static final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID notifyUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID writeUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * Set in isRequiredServiceSupported and nulled in onServicesInvalidated; both stay as they
     * were when the service is not found.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Receives the outcome of the reply to the latest write; replaced on each write, and
     * notifications are dropped while it is null.
     */
    private BleResponseCallback callback;

    public interface BleResponseCallback {
        void onResponse(String response);
        void onError(Exception err);
    }

    private class BleCallbacks extends BleManagerGattCallback {
        /**
         * Accumulates notification text across chunks until a '>' terminator arrives; cleared only
         * after a complete reply has reached onResponse or the adapter-error path.
         */
        private StringBuilder responseBuffer = new StringBuilder();

        @Override
        public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            // Characteristics are looked up only when the service exists, so a device without it
            // fails the checks below.
            BluetoothGattService elm = gatt.getService(serviceUuid);
            if (elm != null) {
                notifyCharacteristic = elm.getCharacteristic(notifyUuid);
                writeCharacteristic = elm.getCharacteristic(writeUuid);
            }

            boolean writeRequest = false;
            boolean notifyRequest = false;
            if (notifyCharacteristic != null) {
                // Property bits are tested with a mask, e.g. properties that include
                // PROPERTY_NOTIFY give a non-zero AND, so notifyRequest becomes true.
                final int rxProperties = notifyCharacteristic.getProperties();
                notifyRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
            }
            if (writeCharacteristic != null) {
                final int txProperties = writeCharacteristic.getProperties();
                writeRequest = (txProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;

                // Use the default write type (with response)
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }

            // All four conditions must hold; returning false tells the BleManager base that the
            // required service is not supported.
            return notifyCharacteristic != null && writeCharacteristic != null && notifyRequest && writeRequest;
        }

        /**
         * Runs after isRequiredServiceSupported returned true, so both characteristics are
         * non-null here; the MTU request and the notification enable go into an atomic queue, so
         * no other request is interleaved between them.
         */
        @Override
        protected void initialize() {
            // Queue setup requests
            BleAdapter.this.beginAtomicRequestQueue().add(BleAdapter.this.requestMtu(512))
                    .add(BleAdapter.this.enableNotifications(notifyCharacteristic))
                    .enqueue();

            // Handle incoming notification data
            BleAdapter.this.setNotificationCallback(notifyCharacteristic).with(new DataReceivedCallback() {
                // A notification may carry only part of a reply, so chunks are concatenated before
                // any parsing.
                @Override
                public void onDataReceived(BluetoothDevice device, Data data) {
                    if (callback == null) {
                        return;
                    }

                    if (data == null) {
                        callback.onError(new Exception("Invalid data"));
                        return;
                    }

                    // E.g. chunks "41 0C" and " 1A F8\r>" build "41 0C 1A F8\r>", which ends in
                    // '>' and completes the reply.
                    responseBuffer.append(data.getStringValue(0));

                    // Check if response end char is the last
                    if (responseBuffer.charAt(responseBuffer.length()-1) == '>') {
                        // Complete response received, create response and pass to handler
                        String responseString = responseBuffer.toString();
                        if (responseString == null || responseString.length() == 0) {
                            callback.onError(new Exception("Received invalid response string"));
                            return;
                        }

                        // AtResponse reduces the raw buffer to the text handed to callers; an
                        // empty result is reported as an error.
                        AtResponse msg = new AtResponse(responseString);
                        String response = msg.getCleanedText();
                        if (response == null || response.length() == 0) {
                            callback.onError(new Exception("Received invalid response string"));
                            return;
                        }

                        Logger.d("Received: %s", response);

                        // Adapter error replies go to onError instead of onResponse, but the
                        // buffer is still cleared afterwards.
                        if (AdapterUtils.isErrorResponse(response)) {
                            callback.onError(new Exception("Received adapter error response"));
                        } else {
                            callback.onResponse(response);
                        }

                        responseBuffer.setLength(0);
                    }
                }
            });
        }

        /**
         * Dropping the references means a later discovery looks both characteristics up again.
         */
        @Override
        protected void onServicesInvalidated() {
            notifyCharacteristic = null;
            writeCharacteristic = null;
        }
    }

    public BleAdapter(Context context) {
        super(context);
    }

    /**
     * The callback is stored before enqueueing so the notification handler routes this write's
     * reply to it; split() lets the library break the buffer into MTU-sized writes.
     */
    public void write(byte[] buffer, BleResponseCallback callback) {
        this.callback = callback;
        writeCharacteristic(writeCharacteristic, buffer)
                .split()
                .enqueue();
    }

    /**
     * Each call creates a new BleCallbacks with its own empty response buffer.
     */
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new BleCallbacks();
    }
}
