/*
 * First link of the status read chain. It holds the session, the result callback and the EcuStatus
 * that later links fill in, and on a successful prepare it sends 0x22 0x40 0x03 to 0x12 with
 * FirstDataCallback.
 */
package ecu;

import protocol.Request;
import command.Completion;

class StatusReadTask implements Completion {

    /**
     * Later links reach these fields through their back references, so this task owns the state of
     * the whole chain.
     */
    final EcuSession session;
    final BaseEcu.AddressCallback callback;
    final EcuStatus status;

    StatusReadTask(EcuSession session, BaseEcu.AddressCallback callback, EcuStatus status) {
        this.session = session;
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void onFailure(Exception e) {
        if (session.getEnabled()) {
            return;
        }
        callback.onFailure(e);
    }

    @Override
    public void onSuccess() {
        if (session.getEnabled()) {
            return;
        }
        byte[] data = new byte[]{0x22, 0x40, 0x03};
        Request request = new Request((byte) 0x12, data);
        session.connection.sendWithProtocol(request, new FirstDataCallback(this));
    }
}
