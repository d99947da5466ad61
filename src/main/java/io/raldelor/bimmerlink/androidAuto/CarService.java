package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;

public class CarService extends CarAppService {
    public static final androidx.lifecycle.s_2 sessionState = new androidx.lifecycle.s_2(false);

    @Override
    public Session h() {
        return new ConnectionSession(sessionState::k);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sessionState.k(false);
    }

    @Override
    public r.a_2 c() {
        return r.a_2.e;
    }

}
