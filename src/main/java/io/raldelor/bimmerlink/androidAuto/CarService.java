package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;

public class CarService extends CarAppService {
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
        return androidx.car.app.validation.HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    }

}
