/*
 * Second stage of the probe chain. It accepts any reply whose service identifier is 0x6C, sends
 * the fixed request 21 F0 to 0x12 and passes the reply to WriteCallback. Other replies or failures
 * move on to the next sensor unless the scan was cancelled.
 */
package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;

class ReadCallback implements Adapter.MessageCallback {

    final ProbeCallback probeCallback;

    ReadCallback(ProbeCallback probeCallback) {
        this.probeCallback = probeCallback;
    }

    @Override
    public void onFailure(Exception exception) {
        if (this.probeCallback.scanCache.cancelled) {
            return;
        }

        // Scan next
        probeCallback.scanCache.scanNext(this.probeCallback.listener);
    }

    @Override
    public void onSuccess(AckResponse response) {
        if (probeCallback.scanCache.cancelled) {
            return;
        }

        // Unlike ProbeCallback, this stage does not check isNegative. Only the service identifier
        // decides whether the chain continues.
        if (response.getServiceId() != 0x6C) {
            // Scan next
            this.probeCallback.scanCache.scanNext(this.probeCallback.listener);
            return;
        }

        // Prepare
        Request request = new Request((byte)0x12, new byte[] {0x21, (byte) 0xF0});
        this.probeCallback.scanCache.connection.sendWithProtocol(request, new WriteCallback(this));
    }
}
