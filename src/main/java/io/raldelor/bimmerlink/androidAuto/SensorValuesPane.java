/*
 * Shows live engine sensor readings as an Android Auto list. startReading wraps the engine ECU's
 * layout sensors in SensorValue objects and starts a continuous read. Each results batch updates
 * the wrappers and rebuilds the rows, and setRows calls callback.onUpdate so the host asks
 * buildTemplate again. Header actions switch between current and maximum values and reset the
 * maxima. stop() pauses the vehicle interface and drops the wrapper list; a read still running
 * answers the cancel handle from onCancelled, or from onError, which forwards to onCancelled.
 */
package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Header;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;

import ecu.BaseEcu;
import logging.Logger;
import util.ExceptionFormatter;

import java.util.ArrayList;

class SensorValuesPane implements ContentSource {

    private final CarContext carContext;
    private final SuccessCallback callback;

    private Boolean running = false;
    /**
     * Null until the first refresh, which makes buildTemplate return a loading list.
     */
    private ArrayList rows = null;
    private Boolean maxMode = false;
    private FailureCallback cancelHandle;
    /**
     * Null before the first start and again after stopReading; onResults treats null as stopped.
     */
    private ArrayList sensorValues;

    public SensorValuesPane(CarContext carContext, SuccessCallback callback) {
        this.carContext = carContext;
        this.callback = callback;
    }

    /*
     * Helpers
     */

    private void resetMaxValues() {
        // Before any read there are no maxima to reset, and no toast is shown.
        if (sensorValues == null) {
            return;
        }

        for (SensorValue sensorValue : (ArrayList<SensorValue>) sensorValues) {
            sensorValue.resetMax();
        }
        showMessage(carContext, carContext.getString(R.string.sensor_values_max_reset));
    }

    private void toggleMaxMode() {
        maxMode = !maxMode;
        refreshRows();
    }

    private void startReading() {
        Logger.info("AA: Start reading sensor values ...");
        // A second start while a read runs is ignored, so only one read feeds the wrappers.
        if (running) {
            Logger.warn("AA: Cannot start reading sensor values, task is already running ...");
            return;
        }

        BaseEcu vehicle = App.getInstance().getVehicleInterface();
        if (vehicle == null) {
            Logger.error("Error reading sensor values: No vehicle interface found");
            showMessage(carContext, carContext.getString(R.string.error_message));
            return;
        }

        // The log reports a specialized interface as an offline interface, and no read is started.
        if (vehicle.isSpecialized()) {
            Logger.error("Error reading sensor values: Is OfflineInterface");
            showMessage(carContext, carContext.getString(R.string.error_message));
            return;
        }

        if (vehicle.getEcuDescription() == null) {
            Logger.error("Error reading sensor values: Engine ECU not identified");
            showMessage(carContext, carContext.getString(R.string.error_message));
            return;
        }

        ArrayList sensorValues = vehicle.getEcuDescription().getLayoutSensors(carContext, 0);
        // The wrappers are built only when none exist; stopReading clears them, so each start
        // after a stop begins with fresh maxima.
        if (this.sensorValues == null) {
            this.sensorValues = SensorValue.fromList(sensorValues);
        }
        // An empty selection sets an empty row list, so the list shows its no-items message
        // instead of loading, and no read starts.
        if (this.sensorValues.isEmpty()) {
            Logger.warn("Warning reading sensor values: No sensor values selected");
            setRows(new ArrayList());
            return;
        }

        // Rows are shown before the first result, with a dash for every value.
        refreshRows();
        running = true;
        // The ECU's own sensor list is passed to the read; results reach the wrappers by unique
        // key.
        vehicle.readSensorValues(sensorValues, new BaseEcu.ResultsCallback() {
            @Override
            public void onError(Exception e) {
                running = false;
                Logger.error("AA: Error reading sensor values: %s", ExceptionFormatter.format(e));
                showMessage(carContext, carContext.getString(R.string.error_message));
                // a stop requested while reading waits for the read's end, an error as well as a cancellation
                onCancelled();
            }

            @Override
            public void onResults(ArrayList results) {
                if (SensorValuesPane.this.sensorValues == null) {
                    // stopped: the list is gone, the batch read before the stop is dropped
                    return;
                }
                SensorValue.updateAll(SensorValuesPane.this.sensorValues, results, carContext);
                refreshRows();
            }

            @Override
            public void onCancelled() {
                running = false;
                if (cancelHandle != null) {
                    Logger.info("AA: Stopped reading sensor values");
                    FailureCallback previous = cancelHandle;
                    cancelHandle = null;
                    previous.onStopped();
                }
            }
        });
    }

    private void stopReading() {
        Logger.info("AA: Stopping reading sensor values ...");
        BaseEcu vehicle = App.getInstance().getVehicleInterface();
        if (vehicle != null) {
            // The interface is asked to pause, but running stays true until the read reports an
            // error or cancellation.
            vehicle.setPaused(true);
        }
        sensorValues = null;
    }

    private void setRows(ArrayList rows) {
        this.rows = rows;
        callback.onUpdate();
    }

    private void refreshRows() {
        ArrayList sensorValues = this.sensorValues;
        // A cleared list gives an empty row list rather than null, so the loading template does
        // not come back.
        setRows(SensorValue.toRows(sensorValues == null ? new ArrayList() : sensorValues, maxMode));
    }

    /*
     * Implementation
     */

    @Override
    public void start() {
        startReading();
    }

    @Override
    public void stop(FailureCallback cancelHandle) {
        stopReading();
        // The handle waits for onCancelled while a read is running; otherwise it is answered at
        // once.
        if (running) {
            this.cancelHandle = cancelHandle;
        } else {
            Logger.info("AA: Stopped reading sensor values (no task was running)");
            this.cancelHandle = null;
            cancelHandle.onStopped();
        }
    }

    @Override
    public Template buildTemplate() {
        if (rows == null) {
            return new ListTemplate.Builder().setLoading(true).build();
        }

        ItemList.Builder listBuilder = new ItemList.Builder();
        listBuilder.setNoItemsMessage(carContext.getString(R.string.android_auto_no_sensor_values));
        for (SensorRow row : (ArrayList<SensorRow>) rows) {
            listBuilder.addItem(new Row.Builder().setTitle(row.getTitle()).addText(row.getText()).build());
        }

        Header.Builder header = new Header.Builder();
        header.setStartHeaderAction(Action.BACK);
        // The max title and reset action appear only in max mode with rows to show.
        if (maxMode && !rows.isEmpty()) {
            header.setTitle(carContext.getString(R.string.sensor_values_max));
            header.addEndHeaderAction(new Action.Builder()
                    .setIcon(new CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_reset)).build())
                    .setTitle(carContext.getString(R.string.android_auto_sensor_values_reset))
                    .setOnClickListener(this::resetMaxValues).build());
        } else {
            header.setTitle(carContext.getString(R.string.sensor_values));
        }
        if (!rows.isEmpty()) {
            // The toggle is labelled with the mode it switches to: in max mode it offers current,
            // otherwise maximum.
            int textId = maxMode ? R.string.android_auto_sensor_values_current : R.string.android_auto_sensor_values_maximum;
            header.addEndHeaderAction(new Action.Builder()
                    .setTitle(carContext.getString(textId))
                    .setOnClickListener(this::toggleMaxMode)
                    .build());
        }

        ListTemplate.Builder builder = new ListTemplate.Builder();
        builder.setHeader(header.build());
        builder.setSingleList(listBuilder.build());
        return builder.build();
    }

    public void showMessage(CarContext carContext, String message) {
        Toaster.showToast(this, carContext, message);
    }
}
