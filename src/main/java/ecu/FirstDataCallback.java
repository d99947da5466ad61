/*
 * Second link of the status read. It takes the reply to 0x22 0x40 0x03 and fills engine speed and
 * torque from a 77-byte reply. It then asks 0x12 for 0x22 0x40 0x04 and passes control to
 * SecondDataCallback, stopping silently once getEnabled is true.
 */
package ecu;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;

class FirstDataCallback implements Adapter.MessageCallback {

    final StatusReadTask task;

    FirstDataCallback(StatusReadTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(Exception e) {
        if (task.session.getEnabled()) {
            return;
        }
        task.callback.onFailure(e);
    }

    @Override
    public void onResponse(AckResponse response) {
        if (task.session.getEnabled()) {
            return;
        }
        if (response.getServiceId() != 0x62) {
            task.callback.onFailure(new Exception("Negative response"));
            return;
        }
        if (response.getData().length == 77) {
            byte[] rawResponse = response.getData();
            // Both values are big-endian 16-bit words scaled by 10: bytes 0x01 0x2C at 39 and 40
            // give 300, stored as 3000. A reply of any other length leaves both values unset, but
            // the chain continues.
            int speed = (((rawResponse[39] & 0xFF) << 8) + (rawResponse[40] & 0xFF)) * 10;
            task.status.setEngineSpeed(speed);
            int torque = (((rawResponse[41] & 0xFF) << 8) + (rawResponse[42] & 0xFF)) * 10;
            task.status.setEngineTorque(torque);
        }
        byte[] data = new byte[]{0x22, 0x40, 0x04};
        Request request = new Request((byte) 0x12, data);
        task.session.connection.sendWithProtocol(request, new SecondDataCallback(this));
    }
}
