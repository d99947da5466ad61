/*
 * Entry point the car host binds to: it hands each new session a ConnectionSession and publishes
 * whether a session is active through a static LiveData flag. The session sets that flag through a
 * method reference, and the service resets it to false when it is destroyed.
 */
package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;

public class CarService extends CarAppService {
    /**
     * Starts as false. LiveData.setValue must run on the main thread, and the lifecycle callbacks
     * that call it run there.
     */
    public static final androidx.lifecycle.MutableLiveData<Boolean> sessionState = new androidx.lifecycle.MutableLiveData<>(false);

    @Override
    public Session onCreateSession() {
        return new ConnectionSession(sessionState::setValue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sessionState.setValue(false);
    }

    @Override
    public androidx.car.app.validation.HostValidator createHostValidator() {
        // any host only for debug builds; release builds bind only to the allow-listed car hosts
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return androidx.car.app.validation.HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new androidx.car.app.validation.HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

}
