/*
 * Root Android Auto screen that shows a connect pane until the vehicle is connected, then a grid
 * of features. update() stores the connection title, text and state and calls invalidate, so the
 * host calls onGetTemplate again. The Sensor values tile is always shown; the exhaust flap and
 * sound design tiles appear only after their setters are given true. Taps on tiles and on Connect
 * go to the Listener, which decides what opens next.
 */
package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Header;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import io.raldelor.bimmerlink.R;

class VehicleFeaturesScreen extends Screen {

    /*
     * Callback interface
     */

    interface Listener {
        void onFeatureSelected(CarContentType type);
        void onConnect();
    }

    private final Listener listener;

    /**
     * Null until the first update(), when the connect pane shows empty text.
     */
    private String title = null;
    private String text = null;
    private ConnectionState status = ConnectionState.disconnected;
    /**
     * The availability flags do not invalidate the screen; a new value shows on the next template
     * request, such as the one caused by update().
     */
    private Boolean soundDesignAvailable = false;
    private Boolean flapAvailable = false;

    VehicleFeaturesScreen(CarContext carContext, Listener listener) {
        super(carContext);
        this.listener = listener;
    }

    /*
     * Helpers
     */

    private Template buildGrid() {
        // Tiles are added in a fixed order: sensor values, then exhaust flap and sound design when
        // available.
        ItemList.Builder listBuilder = new ItemList.Builder();
        listBuilder.addItem(new GridItem.Builder()
                .setTitle(getCarContext().getText(R.string.sensor_values))
                .setImage(iconFor(R.drawable.ic_sensors), GridItem.IMAGE_TYPE_LARGE)
                .setOnClickListener(this::openSensorValues)
                .build());

        if (flapAvailable) {
            listBuilder.addItem(new GridItem.Builder()
                    .setTitle(getCarContext().getText(R.string.exhaust_flap_control))
                    .setImage(iconFor(R.drawable.ic_flap), GridItem.IMAGE_TYPE_LARGE)
                    .setOnClickListener(this::openExhaustFlap)
                    .build());
        }

        if (soundDesignAvailable) {
            listBuilder.addItem(new GridItem.Builder()
                    .setTitle(getCarContext().getText(R.string.active_sound_design))
                    .setImage(iconFor(R.drawable.ic_audio), GridItem.IMAGE_TYPE_LARGE)
                    .setOnClickListener(this::openSoundDesign)
                    .build());
        }

        return new GridTemplate.Builder()
                .setHeader(new Header.Builder().setStartHeaderAction(Action.APP_ICON).build())
                .setSingleList(listBuilder.build())
                .build();
    }

    private Template buildConnectPane() {
        // Null title or text becomes an empty string so the row builder gets text in every case.
        String title = this.title != null ? this.title : "";
        String text = this.text != null ? this.text : "";

        Row row = new Row.Builder().setTitle(title).addText(text).build();
        Action.Builder actionBuilder = new Action.Builder();
        actionBuilder.setFlags(Action.FLAG_PRIMARY);
        actionBuilder.setBackgroundColor(CarColor.BLUE);
        actionBuilder.setTitle(getCarContext().getString(R.string.connect));
        actionBuilder.setOnClickListener(listener::onConnect);
        // Connect is enabled only while disconnected, so during connecting the pane stays up but
        // the button is greyed out.
        actionBuilder.setEnabled(status == ConnectionState.disconnected);

        Pane pane = new Pane.Builder().addRow(row).addAction(actionBuilder.build()).build();
        PaneTemplate.Builder builder = new PaneTemplate.Builder(pane);
        builder.setHeader(new Header.Builder().setStartHeaderAction(Action.APP_ICON).build());
        return builder.build();
    }

    private CarIcon iconFor(int id) {
        return new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), id)).build();
    }

    private void openSensorValues() {
        listener.onFeatureSelected(CarContentType.sensorValues);
    }

    private void openExhaustFlap() {
        listener.onFeatureSelected(CarContentType.exhaustFlap);
    }

    private void openSoundDesign() {
        listener.onFeatureSelected(CarContentType.activeSoundDesign);
    }

    /*
     * Package private interface
     */

    void setSoundDesignAvailable(Boolean soundDesignAvailable) {
        this.soundDesignAvailable = soundDesignAvailable;
    }

    void setExhaustFlapAvailable(Boolean exhaustFlapAvailable) {
        this.flapAvailable = exhaustFlapAvailable;
    }

    void update(String title, String text, ConnectionState status) {
        this.title = title;
        this.text = text;
        this.status = status;
        // invalidate makes the car host request a new template, so a new connection state shows at
        // once.
        invalidate();
    }

    /*
     * Implementation
     */

    @Override
    public Template onGetTemplate() {
        // Both disconnected and connecting show the connect pane; any other state shows the
        // feature grid.
        if (status == ConnectionState.disconnected ||
            status == ConnectionState.connecting) {
            return buildConnectPane();
        }

        return buildGrid();
    }
}
