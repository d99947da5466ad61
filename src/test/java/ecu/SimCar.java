package ecu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cache.EcuCache;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;
import io.raldelor.bimmerlink.activities.ConnectActivity;
import protocols.CanProtocol;

// The simulated car of assets/sim.json: connected as the connect screen leaves it (F series) or as a
// KWP car session, and the answers of its calls as they arrive on the main looper
public final class SimCar {
    private SimCar() {
    }

    // Forgets the address indexes remembered from the previous test's car
    public static void forget() {
        EcuCache.setVin("-");
        EcuCache.setVin("");
    }

    // Connects through the connect screen with the "sim" adapter type, up to the menu
    public static BaseEcu connect() throws InterruptedException {
        forget();
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString("adapter_type", "sim").commit();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        activity.findViewById(R.id.continue_button).performClick();
        Intent menu = null;
        for (int i = 0; i < 2000 && menu == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            menu = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(1);
        }
        assertNotNull("the simulated car did not connect", menu);
        return App.getInstance().getVehicleInterface();
    }

    // A KWP car session on the simulated car with its engine ECU identified, as the connect screen creates it for E series
    public static EcuSession kwp() throws InterruptedException {
        forget();
        App.getInstance().setAdapterTypeName("sim");
        App.getInstance().getAdapter().protocol = new CanProtocol();
        EcuSession session = new EcuSession(App.getInstance().getAdapter());
        List<Object> done = new ArrayList<>();
        session.identifyEngineEcu(new BaseEcu.IdentifyCallback() {
            @Override public void onSuccess() { done.add("identified"); }
            @Override public void onFailure(Exception exception) { done.add("failed"); }
        });
        assertEquals("identified", next(done));
        return session;
    }

    // Runs the main looper (and the simulated car's delays) until an answer arrives, and takes the oldest one
    public static <T> T next(List<T> seen) throws InterruptedException {
        for (int i = 0; i < 3000 && seen.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        assertFalse("no answer", seen.isEmpty());
        return seen.remove(0);
    }
}
