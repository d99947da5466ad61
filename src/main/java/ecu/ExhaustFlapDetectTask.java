/*
 * Decides the exhaust flap connection type from a response. A service identifier of 0x6F means an
 * electric flap; any other answer leads to a second request handled by ExhaustFlapFallbackHandler.
 * The chosen type is stored in the adapter's connectionType field before it is reported, so later
 * code can read it there as well.
 */
package ecu;

import adapter.Adapter;
import logging.Logger;
import protocol.AckResponse;
import protocol.Request;

class ExhaustFlapDetectTask implements Adapter.MessageCallback {
    final BmwEcuAdapter ecu;
    final BaseEcu.StateCallback callback;

    ExhaustFlapDetectTask(BmwEcuAdapter bmwEcu, BaseEcu.StateCallback stateCallback) {
        this.ecu = bmwEcu;
        this.callback = stateCallback;
    }

    @Override
    public void onFailure(Exception e) {
        Logger.d("Error determining exhaust flap type");
        callback.onFailure(e);
    }

    @Override
    public void onResponse(AckResponse response) {
        if (response.getServiceId() == 0x6F) {
            // An engine ECU whose id supports fault memory gets the timeout variant; any other
            // gets plain ELECTRIC.
            if (ecu.getEngineEcuId().supportsFaultMemory()) {
                ecu.connectionType = BaseEcu.ConnectionType.ELECTRIC_WITH_TIMEOUT;
            } else {
                ecu.connectionType = BaseEcu.ConnectionType.ELECTRIC;
            }
            callback.onSuccess(ecu.connectionType);

        } else {
            // Use an alternate request type.
            Request request = new Request(
                    (byte) 0x12,
                    new byte[]{0x2F, 0x40, 0x61, 0x00}
            );

            ecu.connection.sendWithProtocol(request, new ExhaustFlapFallbackHandler(this));

        }
    }
}
