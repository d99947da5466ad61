package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.model.Template;

interface ContentSource {
    interface SuccessCallback {
        void onSuccess();
    }

    interface FailureCallback {
        void onFailure();
    }

    void start();
    Template buildTemplate();
    void showMessage(FailureCallback onFailure);
}
