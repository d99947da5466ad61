/*
 * Builds a simple message screen for the car: one row with a title and text, an optional blue
 * action button, and a back action in the header. The static helpers build the screen and push it
 * onto the screen stack in one call. ConnectionSession uses them for alerts and pops the alerts
 * again from their action callbacks.
 */
package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.Header;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

class MessageScreen extends Screen {
    private final CharSequence title;
    private final CharSequence text;
    private final CharSequence actionText;
    /**
     * The button appears only when both this and actionText are non-null; showMessage passes null
     * for both.
     */
    private final OnClickListener action;

    MessageScreen(CarContext carContext, CharSequence title, CharSequence text, CharSequence actionText, OnClickListener action) {
        super(carContext);
        this.title = title;
        this.text = text;
        this.actionText = actionText;
        this.action = action;
    }

    private PaneTemplate buildPaneTemplate() {
        Pane.Builder paneBuilder = new Pane.Builder();
        paneBuilder.addRow(buildRow(title, text));

        if(actionText != null && action != null) {
            paneBuilder.addAction(
                    new Action.Builder().setTitle(actionText).setBackgroundColor(CarColor.BLUE).setOnClickListener(action).build()
            );
        }

        // Action.BACK goes to the car context's back dispatcher, where ConnectionSession's handler
        // stops the running pane and pops the top screen.
        Header header = new Header.Builder().setStartHeaderAction(Action.BACK).build();

        return new PaneTemplate.Builder(paneBuilder.build()).setHeader(header).build();
    }

    private Row buildRow(CharSequence title, CharSequence text) {
        return new Row.Builder().setTitle(title)
                .addText(text)
                .build();
    }

    /**
     * Pops whatever screen is on top, not necessarily a MessageScreen; the library keeps the root
     * screen when it is the only one.
     */
    public static void dismiss(CarContext carContext) {
        ScreenManager screenManager = carContext.getCarService(ScreenManager.class);
        screenManager.pop();
    }

    static public void showMessage(CarContext carContext, CharSequence title, CharSequence text) {
        showMessageWithAction(carContext, title, text, null, null);
    }

    static public void showMessageWithAction(CarContext carContext, CharSequence title, CharSequence text, CharSequence actionText, OnClickListener action) {
        MessageScreen messageScreen = new MessageScreen(carContext, title, text, actionText, action);
        ScreenManager manager = carContext.getCarService(ScreenManager.class);
        manager.push(messageScreen);
    }

    @Override
    public Template onGetTemplate() {
        // The template is rebuilt on each call from the stored fields.
        return buildPaneTemplate();
    }
}
