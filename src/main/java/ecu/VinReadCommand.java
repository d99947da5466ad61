/*
 * A session that always reports itself as not logged in and reads the vehicle identification
 * number with one fixed request. It checks the reply before handing it to the callback.
 */
package ecu;

import protocol.AckResponse;
import protocol.Request;
import io.raldelor.bimmerlink.communication.adapter.exceptions.AdapterException;
import adapter.Adapter;
import logging.Logger;

import java.util.Arrays;

public class VinReadCommand extends DefaultSession {

    public VinReadCommand(Adapter adapter) {
        super(adapter);
    }

    @Override
    public Boolean isLoggedIn() {
        return false;
    }

    @Override
    public void readVin(final BaseEcu.StringCallback callback) {
        Logger.d("Reading VIN");

        Request request = new Request((byte) 16, new byte[]{0x22, -15, -112});

        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }

            @Override
            public void onSuccess(AckResponse response) {
                // Each check fails through the callback and returns, so onSuccess is reached only
                // by a positive reply with the expected service identifier and a usable number.
                if (response.isNegative()) {
                    callback.onFailure(new Exception("Negative response"));
                    return;
                }

                if (response.getServiceId() != 98) {
                    callback.onFailure(new AdapterException("Invalid service identifier"));
                    return;
                }

                byte[] data = response.getData();
                // The first three bytes of the reply data are skipped. The rest, decoded with the
                // platform default charset, must be exactly 17 characters and not all zeros.
                byte[] vinBytes = Arrays.copyOfRange(data, 3, data.length);
                String vinData = new String(vinBytes);

                if (vinData.length() != 17) {
                    callback.onFailure(new AdapterException("Invalid VIN length"));
                    return;
                }

                if (vinData.equals("00000000000000000")) {
                    callback.onFailure(new AdapterException("Invalid VIN"));
                    return;
                }

                Logger.d("VIN read: %s", vinData);
                // The number is kept in the inherited name field before the caller is told.
                name = vinData;
                callback.onSuccess(vinData);
            }
        });
    }
}
