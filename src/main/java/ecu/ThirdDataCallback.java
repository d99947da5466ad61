/*
 * Final link of the status read. It reports the accumulated EcuStatus as success on every path and
 * adds the transmission type only when the reply to 0x22 0x40 0x05 has service 0x62 and exactly 14
 * bytes. A transport failure also becomes success with the values gathered so far, unless
 * getEnabled is true.
 */
package ecu;

import adapter.Adapter;
import protocol.AckResponse;

class ThirdDataCallback implements Adapter.MessageCallback {

    final SecondDataCallback secondCallback;

    ThirdDataCallback(SecondDataCallback secondCallback) {
        this.secondCallback = secondCallback;
    }

    @Override
    public void onFailure(Exception e) {
        if (secondCallback.firstCallback.task.session.getEnabled()) {
            return;
        }
        StatusReadTask task = secondCallback.firstCallback.task;
        task.callback.onSuccess(task.status);
    }

    @Override
    public void onResponse(AckResponse response) {
        if (response.getServiceId() != 0x62) {
            StatusReadTask task = secondCallback.firstCallback.task;
            task.callback.onSuccess(task.status);
            return;
        }
        if (response.getData().length != 14) {
            StatusReadTask task = secondCallback.firstCallback.task;
            task.callback.onSuccess(task.status);
            return;
        }
        // Transmission type is raw data byte 10, stored unchanged.
        byte status = response.getData()[10];
        secondCallback.firstCallback.task.status.setTransmissionType(status);
        StatusReadTask task = secondCallback.firstCallback.task;
        task.callback.onSuccess(task.status);
    }
};
