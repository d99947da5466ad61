/*
 * Shows the car's active sound design (ASD) state on an Android Auto pane and lets the driver
 * switch it on or off. start() asks the vehicle interface to restore the saved state, and the On
 * and Off buttons call unmuteAsd and muteAsd. Each operation first sets the executing state, which
 * greys out both buttons. Its completion callback then ends the operation and sets the final
 * state. Every state change goes through setState, which calls callback.onUpdate so the host
 * rebuilds the template from buildTemplate. A stop that arrives mid-operation is held in
 * cancelHandle and answered by stopOperations once the vehicle call returns.
 */
package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.Header;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;

import ecu.BaseEcu;
import logging.Logger;
import util.ExceptionFormatter;
import util.VehiclePreferences;

class ActiveSoundDesignPane implements ContentSource {

    private final CarContext carContext;
    private final SuccessCallback callback;

    /**
     * True from beginOperation until a completion callback calls stopOperations; stop() reads it
     * to decide whether the cancel handle can be answered at once.
     */
    private Boolean running = false;
    /**
     * Holds the stop handle only while an operation is still running; stopOperations fires it and
     * clears it.
     */
    private FailureCallback cancelHandle;
    /**
     * Stays unknown until start() reaches beginOperation, and buildTemplate shows a loading pane
     * while it does; if no vehicle interface exists it stays unknown.
     */
    private SoundDesignState state = SoundDesignState.unknown;

    public ActiveSoundDesignPane(CarContext carContext, SuccessCallback callback) {
        this.carContext = carContext;
        this.callback = callback;
    }

    /*
     * Callbacks
     */

    private void handleError(Exception e) {
        // Ending the operation first lets a pending stop complete even on failure; the pane then
        // shows on without writing the preference.
        stopOperations();
        setState(SoundDesignState.on);
        Logger.error("AA: Error setting ASD state: %s", ExceptionFormatter.format(e));
        showMessage(carContext, carContext.getString(R.string.stop_required));
    }

    private void applyState(SoundDesignState state) {
        stopOperations();
        // The preference is written only on a successful mute or unmute, as true for on and false
        // for off.
        VehiclePreferences.setActiveSoundDesignOn(carContext, state == SoundDesignState.on);
        setState(state);
    }

    /*
     * Helpers
     */

    private void muteAsd() {
        Logger.info("AA: Muting ASD ...");
        BaseEcu vehicle = App.getInstance().getVehicleInterface();
        // Without an interface beginOperation is never reached, so running stays false and the
        // state is left unchanged.
        if (vehicle == null) {
            Logger.error("AA: Error setting ASD state, no vehicle interface found");
            showMessage(carContext, carContext.getString(R.string.error_message));
            return;
        }

        beginOperation();
        vehicle.muteAsd(new BaseEcu.SimpleCallback() {
            @Override
            public void onFailure(Exception e) {
                handleError(e);
            }

            @Override
            public void onSuccess() {
                applyState(SoundDesignState.off);
            }
        });
    }

    private void restoreAsd() {
        Logger.info("AA: Restoring ASD ...");
        BaseEcu vehicle = App.getInstance().getVehicleInterface();
        if (vehicle == null) {
            Logger.error("AA: Error setting ASD state, no vehicle interface found");
            showMessage(carContext, carContext.getString(R.string.error_message));
            return;
        }

        beginOperation();
        App.getInstance().getVehicleInterface().restoreAsdState(carContext, new BaseEcu.BooleanCallback() {
            @Override
            public void onFailure(Exception e) {
                handleError(e);
            }

            @Override
            public void onSuccess(Boolean success) {
                // Restoring does not write the preference: true from the vehicle shows on, false
                // shows off.
                stopOperations();
                if (success) {
                    setState(SoundDesignState.on);
                } else {
                    setState(SoundDesignState.off);
                }
            }
        });
    }

    private void unmuteAsd() {
        Logger.info("AA: Unmuting ASD ...");
        BaseEcu vehicle = App.getInstance().getVehicleInterface();
        if (vehicle == null) {
            Logger.error("AA: Error setting ASD state, no vehicle interface found");
            showMessage(carContext, carContext.getString(R.string.error_message));
            return;
        }

        beginOperation();
        vehicle.unmuteAsd(new BaseEcu.SimpleCallback() {
            @Override
            public void onFailure(Exception e) {
                handleError(e);
            }

            @Override
            public void onSuccess() {
                applyState(SoundDesignState.on);
            }
        });
    }

    private void stopOperations() {
        running = false;
        if (cancelHandle != null) {
            Logger.info("AA: Stopped ASD operations");
            // The handle is taken and the field cleared before it is called, so this stored handle
            // fires only once even if onStopped leads back into stop().
            FailureCallback previous = cancelHandle;
            cancelHandle = null;
            previous.onStopped();
        }
    }

    private void beginOperation() {
        running = true;
        // The executing state is what disables both buttons in buildTemplate until the vehicle
        // call returns.
        setState(SoundDesignState.executing);
    }

    private void setState(SoundDesignState state) {
        this.state = state;
        callback.onUpdate();
    }

    /*
     * Implementation
     */

    @Override
    public void start() {
        restoreAsd();
    }

    @Override
    public void stop(FailureCallback cancelHandle) {
        // The vehicle call itself is not cancelled: while it runs, the handle waits for its
        // success or error to reach stopOperations; otherwise it is answered immediately.
        if (running) {
            this.cancelHandle = cancelHandle;
        } else {
            Logger.info("AA: Stopped ASD operations (no task was running)");
            this.cancelHandle = null;
            cancelHandle.onStopped();
        }
    }

    @Override
    public Template buildTemplate() {
        if (state == SoundDesignState.unknown) {
            Pane pane = new Pane.Builder().setLoading(true).build();
            PaneTemplate.Builder builder = new PaneTemplate.Builder(pane);
            return builder.build();
        }

        Row row = new Row.Builder()
                .setTitle(carContext.getString(R.string.active_sound_design))
                .addText(state.getDisplayText(carContext))
                .build();
        Pane.Builder paneBuilder = new Pane.Builder().addRow(row);
        // On unmutes and Off mutes; both are enabled in every state except executing.
        paneBuilder.addAction(new Action.Builder().setTitle(carContext.getString(R.string.on))
                .setOnClickListener(this::unmuteAsd)
                .setEnabled(state != SoundDesignState.executing)
                .build());
        paneBuilder.addAction(new Action.Builder().setTitle(carContext.getString(R.string.off))
                .setOnClickListener(this::muteAsd)
                .setEnabled(state != SoundDesignState.executing)
                .build());

        PaneTemplate.Builder builder = new PaneTemplate.Builder(paneBuilder.build());
        Header.Builder header = new Header.Builder();
        header.setTitle(carContext.getString(R.string.active_sound_design));
        header.setStartHeaderAction(Action.BACK);
        builder.setHeader(header.build());
        return builder.build();
    }

    /**
     * Toasts go through Toaster with this pane as the source.
     */
    public void showMessage(CarContext carContext, String message) {
        Toaster.showToast(this, carContext, message);
    }
}
