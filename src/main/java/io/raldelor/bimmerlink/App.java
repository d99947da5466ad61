package io.raldelor.bimmerlink;

import android.app.Application;
import android.content.Context;

import adapter.Adapter;
import adapter.AdapterFactory;
import ecu.BaseEcu;

public class App extends Application {
    private static App instance;

    private Adapter adapter;
    private BaseEcu vehicleInterface;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Context getContext() {
        return this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapterTypeName(String type) {
        adapter = AdapterFactory.createAdapter(this, type);
    }

    public BaseEcu getVehicleInterface() {
        return vehicleInterface;
    }

    public void setVehicleInterface(BaseEcu vehicleInterface) {
        this.vehicleInterface = vehicleInterface;
    }
}
