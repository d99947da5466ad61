package tasks;

import android.os.AsyncTask;

import ecu.EcuDescription;
import ecu.EcuVariant;
import io.raldelor.bimmerlink.models.BMWEcuDescriptionException;

// Loads an ECU's description file in the background and reports it on the main thread.
public class EcuDescriptionLoader extends AsyncTask<Void, Void, EcuDescription> {

    public interface Listener {
        void onLoaded(EcuDescription description);

        void onFailure();
    }

    private final EcuVariant variant;
    private final Listener listener;

    public EcuDescriptionLoader(EcuVariant variant, Listener listener) {
        this.variant = variant;
        this.listener = listener;
    }

    @Override
    protected EcuDescription doInBackground(Void... params) {
        try {
            return new EcuDescription(variant);
        } catch (BMWEcuDescriptionException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(EcuDescription description) {
        if (description == null) {
            listener.onFailure();
            return;
        }
        listener.onLoaded(description);
    }
}
