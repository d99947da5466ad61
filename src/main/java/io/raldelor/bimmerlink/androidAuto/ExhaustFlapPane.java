/*
 * Shows and controls the exhaust flap on an Android Auto pane, with an Open/Close toggle and an
 * Auto button. start() reads the current flap state through restoreExhaustFlapState. The buttons
 * call openFlap, closeFlap and resetFlap, whose successes write the flap preference and set the
 * pane state. After a successful change, scheduleAutoReset arms a two-minute timer. Its timeout
 * runs on the main thread and re-reads the flap with updateFlap(false) when the saved state is
 * open or closed. The timer is skipped for ELECTRIC connections and after stop(). stop() also
 * cancels the timer and defers the cancel handle until a running operation ends, as in the other
 * panes.
 */
package io.raldelor.bimmerlink.androidAuto;

import android.os.Handler;
import android.os.Looper;

import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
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

import java.util.Timer;
import java.util.TimerTask;

class ExhaustFlapPane implements ContentSource {

    private final CarContext carContext;
    private final SuccessCallback callback;

    /**
     * True between beginOperation and stopOperations; decides whether stop() answers its handle at
     * once or later.
     */
    private Boolean running = false;
    private FailureCallback cancelHandle;
    /**
     * At most one timer is pending: cancelTimer runs before every new one and when a user
     * operation or stop() begins.
     */
    private Timer timer;
    // the pane was left: an operation that ends afterwards sets no re-read timer
    private boolean stopped = false;
    private FlapState state = FlapState.unknown;

    public ExhaustFlapPane(CarContext carContext, SuccessCallback callback) {
        this.carContext = carContext;
        this.callback = callback;
    }

    /*
     * Callbacks
     */

    private void handleFlapError(Exception e, boolean schedule) {
        stopOperations();
        // On failure the pane shows auto without writing the preference; schedule is true for
        // button actions and false for the re-read in updateFlap, so a failed re-read does not arm
        // another timer.
        setState(FlapState.auto);
        Logger.error("AA: Error setting exhaust flap state: %s", ExceptionFormatter.format(e));
        showMessage(carContext, carContext.getString(R.string.stop_required));
        if (schedule) {
            scheduleAutoReset();
        }
    }

    private void applyFlapState(FlapState state) {
        stopOperations();
        // Only open, closed and auto reach this switch here; any other value would be saved as
        // auto.
        switch (state) {
            case open:
                VehiclePreferences.setExhaustFlapState(carContext, VehiclePreferences.FLAP_STATE_OPEN);
                break;
            case closed:
                VehiclePreferences.setExhaustFlapState(carContext, VehiclePreferences.FLAP_STATE_CLOSED);
                break;
            default:
                VehiclePreferences.setExhaustFlapState(carContext, VehiclePreferences.FLAP_STATE_AUTO);
        }
        setState(state);

        // Arming the timer after the preference is written means the timeout reads the value saved
        // just now.
        scheduleAutoReset();
    }

    /*
     * Helpers
     */

    private void closeFlap() {
        Logger.info("AA: Closing exhaust flap ...");
        BaseEcu vehicle = App.getInstance().getVehicleInterface();
        if (vehicle == null) {
            Logger.error("AA: Error setting exhaust flap state, no vehicle interface found");
            showMessage(carContext, carContext.getString(R.string.error_message));
            return;
        }

        // Passing true cancels a pending re-read so it cannot fire while the driver's command is
        // in progress.
        beginOperation(true);
        vehicle.closeExhaustFlap(new BaseEcu.CompletionCallback() {
            @Override
            public void onFailure(Exception e) {
                handleFlapError(e, true);
            }

            @Override
            public void onSuccess() {
                applyFlapState(FlapState.closed);
            }
        });
    }

    private void resetFlap() {
        Logger.info("AA: Resetting exhaust flap ...");
        BaseEcu vehicle = App.getInstance().getVehicleInterface();
        if (vehicle == null) {
            Logger.error("AA: Error setting exhaust flap state, no vehicle interface found");
            showMessage(carContext, carContext.getString(R.string.error_message));
            return;
        }

        beginOperation(true);
        vehicle.resetExhaustFlap(new BaseEcu.CompletionCallback() {
            @Override
            public void onFailure(Exception e) {
                handleFlapError(e, true);
            }

            @Override
            public void onSuccess() {
                applyFlapState(FlapState.auto);
            }
        });
    }

    private void openFlap() {
        Logger.info("AA: Opening exhaust flap ...");
        BaseEcu vehicle = App.getInstance().getVehicleInterface();
        if (vehicle == null) {
            Logger.error("AA: Error setting exhaust flap state, no vehicle interface found");
            showMessage(carContext, carContext.getString(R.string.error_message));
            return;
        }

        beginOperation(true);
        vehicle.openExhaustFlap(new BaseEcu.CompletionCallback() {
            @Override
            public void onFailure(Exception e) {
                handleFlapError(e, true);
            }

            @Override
            public void onSuccess() {
                applyFlapState(FlapState.open);
            }
        });
    }

    private void stopOperations() {
        running = false;
        if (cancelHandle != null) {
            Logger.info("AA: Stopped exhaust flap operations");
            FailureCallback previous = cancelHandle;
            cancelHandle = null;
            previous.onStopped();
        }
    }

    private void beginOperation(Boolean stopTimer) {
        running = true;
        if (stopTimer) {
            cancelTimer();
        }
        setState(FlapState.executing);
    }

    private void setState(FlapState state) {
        this.state = state;
        callback.onUpdate();
    }

    private void scheduleAutoReset() {
        BaseEcu vehicle = App.getInstance().getVehicleInterface();
        // No re-read is armed without a vehicle interface or on an ELECTRIC connection.
        if (vehicle == null || vehicle.getConnectionType() == BaseEcu.ConnectionType.ELECTRIC) {
            return;
        }
        // Once stop() has run, an operation that finishes later leaves no timer behind.
        if (stopped) {
            return;
        }

        cancelTimer();
        // A cancelled java.util.Timer cannot take new tasks, so a fresh one is made each time.
        timer = new Timer();
        // Re-reads the flap state on the main thread after two minutes
        timer.schedule(new TimerTask() {
            // Only a saved open or closed state triggers a re-read; for example, after openFlap
            // succeeds the preference holds open, so 120000 ms (two minutes) later
            // updateFlap(false) runs, while a saved auto or none does nothing.
            private void onTimeout() {
                int state = VehiclePreferences.getExhaustFlapState(carContext);
                if (state != VehiclePreferences.FLAP_STATE_NONE &&
                    state != VehiclePreferences.FLAP_STATE_AUTO) {
                    updateFlap(false);
                }
            }

            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread; posting to the main looper keeps
                // state changes and callback.onUpdate on the main thread.
                new Handler(Looper.getMainLooper()).post(this::onTimeout);
            }
        }, 120000L);
    }

    private void cancelTimer() {
        if (timer != null) {
            // purge drops the cancelled task from the queue, and clearing the field lets the next
            // schedule create a new Timer.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void updateFlap(Boolean recurse) {
        Logger.info("AA: Updating exhaust flap ...");
        BaseEcu vehicle = App.getInstance().getVehicleInterface();
        if (vehicle == null) {
            Logger.error("AA: Error setting exhaust flap state, no vehicle interface found");
            showMessage(carContext, carContext.getString(R.string.error_message));
            return;
        }

        // False leaves the timer alone; this path runs from start() or from a timeout that has
        // already fired.
        beginOperation(false);
        vehicle.restoreExhaustFlapState(carContext, new BaseEcu.ProgressCallback() {
            @Override
            public void onFailure(Exception e) {
                handleFlapError(e, false);
            }

            @Override
            public void onProgress(int state) {
                // The three known values map to auto, open and closed; any other value leaves the
                // state as beginOperation set it.
                stopOperations();
                if (state == VehiclePreferences.FLAP_STATE_AUTO) {
                    setState(FlapState.auto);
                } else if (state == VehiclePreferences.FLAP_STATE_OPEN) {
                    setState(FlapState.open);
                } else if (state == VehiclePreferences.FLAP_STATE_CLOSED) {
                    setState(FlapState.closed);
                }

                // recurse is true only for the read from start(), so that read may arm the timer,
                // while the timer's own re-read passes false and does not chain another.
                if (recurse) {
                    scheduleAutoReset();
                }
            }
        });
    }

    /*
     * Implementation
     */

    @Override
    public void start() {
        // Clearing the flag lets a pane that is shown again arm timers after a previous stop().
        stopped = false;
        updateFlap(true);
    }

    @Override
    public void stop(FailureCallback cancelHandle) {
        // Setting stopped before cancelling the timer keeps a completing operation from arming a
        // new one.
        stopped = true;
        cancelTimer();
        if (running) {
            this.cancelHandle = cancelHandle;
        } else {
            Logger.info("AA: Stopped exhaust flap operations (no task was running)");
            this.cancelHandle = null;
            cancelHandle.onStopped();
        }
    }

    @Override
    public Template buildTemplate() {
        if (state == FlapState.unknown) {
            Pane pane = new Pane.Builder().setLoading(true).build();
            PaneTemplate.Builder builder = new PaneTemplate.Builder(pane);
            return builder.build();
        }

        Action.Builder toggleBuilder = new Action.Builder();
        toggleBuilder.setFlags(Action.FLAG_PRIMARY);
        toggleBuilder.setBackgroundColor(CarColor.BLUE);
        toggleBuilder.setEnabled(state != FlapState.executing);
        // The toggle offers Close only when the flap is open; closed and auto both offer Open.
        if (state == FlapState.open) {
            toggleBuilder.setTitle(carContext.getString(R.string.close)).setOnClickListener(this::closeFlap);
        } else {
            toggleBuilder.setTitle(carContext.getString(R.string.open)).setOnClickListener(this::openFlap);
        }

        Row row = new Row.Builder()
                .setTitle(carContext.getString(R.string.exhaust_flap_control))
                .addText(state.getDisplayText(carContext))
                .build();
        Pane.Builder paneBuilder = new Pane.Builder().addRow(row);
        paneBuilder.addAction(toggleBuilder.build());
        // Auto hands the flap back to the car through resetFlap and is disabled while an operation
        // is executing.
        paneBuilder.addAction(new Action.Builder().setTitle(carContext.getString(R.string.auto))
                .setOnClickListener(this::resetFlap)
                .setEnabled(state != FlapState.executing)
                .build());

        PaneTemplate.Builder builder = new PaneTemplate.Builder(paneBuilder.build());
        Header.Builder header = new Header.Builder();
        header.setTitle(carContext.getString(R.string.exhaust_flap_control));
        header.setStartHeaderAction(Action.BACK);
        builder.setHeader(header.build());
        return builder.build();
    }

    public void showMessage(CarContext carContext, String message) {
        Toaster.showToast(this, carContext, message);
    }
}
