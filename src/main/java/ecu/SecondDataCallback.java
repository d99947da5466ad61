/*
 * Third link of the status read. It rejects negative replies or a wrong service id with onFailure
 * and takes gear and load from a 32-byte reply. It then requests 0x22 0x40 0x05 from 0x40 and
 * hands over to ThirdDataCallback.
 */
package ecu;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;

class SecondDataCallback implements Adapter.MessageCallback {

    final FirstDataCallback firstCallback;

    SecondDataCallback(FirstDataCallback firstCallback) {
        this.firstCallback = firstCallback;
    }

    @Override
    public void onFailure(Exception e) {
        if (firstCallback.task.session.getEnabled()) {
            return;
        }
        firstCallback.task.callback.onFailure(e);
    }

    @Override
    public void onResponse(AckResponse response) {
        if (firstCallback.task.session.getEnabled()) {
            return;
        }
        if (response.isNegative()) {
            firstCallback.task.callback.onFailure(new Exception("Negative response"));
            return;
        }
        if (response.getServiceId() != 0x62) {
            firstCallback.task.callback.onFailure(new Exception("Invalid service identifier."));
            return;
        }
        if (response.getData().length == 32) {
            byte[] rawResponse = response.getData();
            int gear = rawResponse[3] & 0xFF;
            firstCallback.task.status.setGear(gear);
            // Load scales the raw byte by 100/256 and truncates: 0x80 gives 50 and 0xFF gives 99.
            // Gear is raw byte 3, stored unchanged.
            int load = (int) ((rawResponse[20] & 0xFF) * 0.390625);
            firstCallback.task.status.setLoadPercent(load);
        }
        byte[] data = new byte[]{0x22, 0x40, 0x05};
        Request request = new Request((byte) 0x40, data);
        firstCallback.task.session.connection.sendWithProtocol(request, new ThirdDataCallback(this));
    }
}
