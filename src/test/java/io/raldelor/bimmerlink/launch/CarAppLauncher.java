package io.raldelor.bimmerlink.launch;

import android.content.Intent;

import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarText;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Header;
import androidx.car.app.model.Item;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.raldelor.bimmerlink.androidAuto.CarService;

// Starts CarService's session as the Android Auto host would, through androidx.car.app's
// testing classes, and prints the template its first screen shows (see README).
@RunWith(RobolectricTestRunner.class)
public class CarAppLauncher {
    @Test
    public void launch() {
        TestCarContext carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        Session session = Robolectric.setupService(CarService.class).onCreateSession();
        new SessionController(session, carContext, new Intent()).moveToState(Lifecycle.State.RESUMED);

        Screen screen = carContext.getCarService(TestScreenManager.class).getTop();
        print(screen.onGetTemplate());
    }

    static void print(Template template) {
        System.out.println("== " + template.getClass().getSimpleName());
        if (template instanceof PaneTemplate) {
            PaneTemplate pane = (PaneTemplate) template;
            print(pane.getHeader(), pane.getTitle());
            for (Row row : pane.getPane().getRows()) {
                System.out.println(text(row.getTitle()) + (row.getTexts().isEmpty() ? "" : ": " + text(row.getTexts().get(0))));
            }
            for (Action action : pane.getPane().getActions()) {
                System.out.println("[" + text(action.getTitle()) + "]");
            }
        } else if (template instanceof GridTemplate) {
            GridTemplate grid = (GridTemplate) template;
            print(grid.getHeader(), grid.getTitle());
            if (grid.getSingleList() != null) {
                for (Item item : grid.getSingleList().getItems()) {
                    System.out.println("[" + text(((GridItem) item).getTitle()) + "]");
                }
            }
        }
    }

    private static void print(Header header, CarText title) {
        String shown = text(header != null ? header.getTitle() : title);
        if (!shown.isEmpty()) {
            System.out.println(shown);
        }
    }

    private static String text(CarText text) {
        return text == null ? "" : text.toString();
    }
}
