/*
 * Handles the second exhaust flap probe. A 0x6F answer marks the flap as pneumatic, with an
 * alternative pneumatic type for one fixed engine description filename.
 */
package ecu;

import adapter.Adapter;
import logging.Logger;
import protocol.AckResponse;

class ExhaustFlapFallbackHandler implements Adapter.MessageCallback {
    final ExhaustFlapDetectTask parent;

    ExhaustFlapFallbackHandler(ExhaustFlapDetectTask detectTask) {
        parent = detectTask;
    }

    @Override
    public void onFailure(Exception e) {
        Logger.d("Error determining exhaust flap type");
        parent.callback.onFailure(e);
    }

    @Override
    public void onResponse(AckResponse response) {
        if (response.getServiceId() == 0x6F) {
            parent.ecu.connectionType = BaseEcu.ConnectionType.PNEUMATIC;

            // Lower-casing both sides makes this a case-insensitive match on the description
            // filename.
            if (parent.ecu.getEngineEcuId().getDescriptionFilename().toLowerCase().equals("MEV17_2N".toLowerCase())) {
                parent.ecu.connectionType = BaseEcu.ConnectionType.PNEUMATIC_ALTERNATIVE;
            }
        }

        // Without a 0x6F answer, connectionType is left unchanged, so whatever value the adapter
        // already held is reported.
        parent.callback.onSuccess(parent.ecu.connectionType);
    }
}
