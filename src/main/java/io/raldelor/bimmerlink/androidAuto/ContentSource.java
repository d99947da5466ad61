/*
 * Contract for a car pane: start it, build its current template, and stop it with a completion
 * callback.
 */
package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.model.Template;

interface ContentSource {
    interface SuccessCallback {
        void onUpdate();
    }

    interface FailureCallback {
        void onStopped();
    }

    void start();
    Template buildTemplate();
    void stop(FailureCallback onStopped);
}
