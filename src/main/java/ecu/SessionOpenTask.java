/*
 * Reads the transmission type once an ECU variant is known. It builds a variant-specific probe and
 * hands its result to SessionStartCallback, which closes the session. On these paths a failure
 * still reports success with the details collected so far.
 */
package ecu;

import app.diagnostics.ProbeService;

class SessionOpenTask implements BaseEcu.ReadCallback {
    final BmwEcuAdapter ecu;
    final BaseEcu.AddressCallback callback;
    final EcuStatus details;

    SessionOpenTask(BmwEcuAdapter bmwEcu, BaseEcu.AddressCallback addressCallback, EcuStatus ecuDetails) {
        this.ecu = bmwEcu;
        this.callback = addressCallback;
        this.details = ecuDetails;
    }

    @Override
    public void onFailure(Exception e) {
        // A failed variant read reports success with the unchanged details, but only while the
        // adapter is not enabled.
        if (!ecu.getEnabled()) {
            callback.onSuccess(details);
        }
    }

    @Override
    public void onSuccess(EcuVariant variant) {
        if (ecu.getEnabled()) {
            return;
        }

        // The cast expects create to return a ProbeService or null.
        ProbeService diagnosticProbe = (ProbeService) ProbeService.create(ecu.connection, variant);

        // No probe for this variant: report the details as they are.
        if (diagnosticProbe == null) {
            callback.onSuccess(details);
            return;
        }

        diagnosticProbe.execute(new SessionStartCallback(this));

    }
}
