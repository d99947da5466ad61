/*
 * Runs one Android Auto session: it shows a features screen, drives the connection to the vehicle
 * through a chain of asynchronous steps, and swaps in the content pane the driver selects. The
 * connect path is connect, then tryProtocol, then the adapter connect with a ConnectionListener,
 * then detection in ConnectErrorCallback, then createInterface and readVin. After that come engine
 * ECU identification, the exhaust flap type and ASD availability, each started from the previous
 * step's callback. The cancelled flag is set by disconnect on pause and cleared by connect;
 * tryProtocol, onConnected and onDetected check it. Status text reaches the features screen
 * through updateStatus, and alerts are pushed as MessageScreens.
 */
package io.raldelor.bimmerlink.androidAuto;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;

import protocols.CanProtocol;
import protocols.KlineProtocol;
import protocols.ProtocolProvider;
import adapter.Adapter;
import cache.EcuCache;
import ecu.BaseEcu;
import ecu.BmwEcuAdapter;
import ecu.DefaultSession;
import ecu.EcuSession;
import ecu.EcuVariant;
import ecu.VinReadCommand;
import util.ExceptionFormatter;
import logging.Logger;
import billing.AddOnPurchases;

import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own lifecycle observer once onCreateScreen registers it, so the onCreate, onResume
 * and onPause methods below follow the session lifecycle.
 */
class ConnectionSession extends Session implements DefaultLifecycleObserver {
    /**
     * The pushed pane screen, or null when none is shown; updateCurrentScreen refreshes only this
     * one.
     */
    private TemplateScreen currentScreen;
    /**
     * Panes in the fixed order sensor values, exhaust flap, active sound design; both selection
     * switches read them by index 0 to 2.
     */
    private List contentSources;
    /**
     * Pane that is currently running; onCreateScreen sets it to the sensor pane so the stop()
     * calls have a pane.
     */
    private ContentSource currentContent;
    /**
     * Root screen; it is null until onCreateScreen, and status updates are skipped while it is
     * null.
     */
    private VehicleFeaturesScreen featuresScreen;
    private final FlagSetter flagSetter;
    private final VehicleFeaturesScreen.Listener screenListener;

    /**
     * Set by disconnect and cleared by connect; tryProtocol and the connection callbacks check it
     * to abandon an attempt.
     */
    Boolean cancelled = false;

    /**
     * Receives true on resume and false on pause; CarService passes its sessionState setter.
     */
    interface FlagSetter {
        void setFlag(Boolean flag);
    }

    ConnectionSession(FlagSetter flagSetter) {
        screenListener = new VehicleFeaturesScreen.Listener() {
            @Override
            public void onConnect() {
                // Connecting requires the purchased add-on; otherwise an alert is pushed and
                // nothing connects. connect receives a null device here.
                if(AddOnPurchases.getInstance().isPurchased()) {
                    Logger.debug("AA: Add-On purchased. Continuing ...");
                    connect(null);
                } else {
                    Logger.debug("AA: Add-On not purchased, showing alert...");
                    showAddOnRequired();
                }
            }

            @Override
            public void onFeatureSelected(CarContentType selection) {
                // The old pane is stopped first, and the new one is chosen and started only in its
                // completion callback, so it does not start before the old one reports stopped.
                currentContent.stop(() -> selectContent(selection));
            }

            private void selectContent(CarContentType selection) {
                // Example: exhaustFlap picks index 1, matching the order built in onCreateScreen.
                switch(selection) {
                    case sensorValues:
                        currentContent = (ContentSource) contentSources.get(0);
                        break;
                    case exhaustFlap:
                        currentContent = (ContentSource) contentSources.get(1);
                        break;
                    case activeSoundDesign:
                        currentContent = (ContentSource) contentSources.get(2);
                        break;
                    default:
                        throw new RuntimeException("The switch statement doesn't support all CarContent items.");
                }
                currentContent.start();
                // The pane is started even when there is no root screen to push its screen from.
                if(featuresScreen != null) {
                    featuresScreen.getScreenManager().push(createTemplateScreen(selection));
                }
            }

            private Screen createTemplateScreen(CarContentType selection) {
                // Kept in currentScreen so updateCurrentScreen can swap in fresh templates when
                // the pane reports changes.
                currentScreen = new TemplateScreen(getCarContext(), getTemplate(selection));
                return currentScreen;
            }

            private Template getTemplate(CarContentType selection) {
                switch(selection) {
                    case sensorValues:
                        return ((ContentSource) contentSources.get(0)).buildTemplate();
                    case exhaustFlap:
                        return ((ContentSource) contentSources.get(1)).buildTemplate();
                    case activeSoundDesign:
                        return ((ContentSource) contentSources.get(2)).buildTemplate();
                    default:
                        throw new RuntimeException("The switch statement doesn't support all CarContent items.");
                }
            }
        };

        this.flagSetter = flagSetter;
    }

    /**
     * Shared failure path for the connection steps: it logs, drops the adapter link and pushes an
     * error alert with a retry button. e may be null when no exception exists.
     */
    final void handleConnectionFailure(Exception e, String message) {

        Logger.error("AA: %s: %s", message, ExceptionFormatter.format(e));

        if(App.getInstance().getAdapter() != null) {
            App.getInstance().getAdapter().disconnect();
        }

        showConnectionError();
    }

    /**
     * Identifies the engine ECU and saves it as the last used variant. Success and failure both
     * continue to the exhaust flap check, so a failure only leaves an error status behind.
     */
    private void identifyEngineEcu() {
        Logger.debug("AA: Identifying engine ECU");

        showStatus(R.string.connecting, R.string.identifying_vehicle, ConnectionState.connecting);

        // The vehicle interface comes from createInterface; without it the chain stops here with
        // an error status and no alert.
        if(App.getInstance().getVehicleInterface() == null) {
            Logger.error("AA: Error identifying engine ECU: No vehicle interface found");
            showErrorStatus(R.string.error, ConnectionState.disconnected);
            return;
        }

        App.getInstance().getVehicleInterface().identifyEngineEcu(new BaseEcu.IdentifyCallback() {
            @Override
            public void onSuccess() {
                EcuVariant engineId = App.getInstance().getVehicleInterface().getEngineEcuId();
                Logger.debug("AA: Engine ECU: %s - %s", engineId.getAddressIndex(), engineId.getDescriptionFilename());

                EcuVariant.saveLastUsed(getCarContext(), engineId);

                checkExhaustFlapType();
            }

            @Override
            public void onFailure(Exception e) {
                Logger.error("AA: Error identifying engine ECU: %s", ExceptionFormatter.format(e));
                showStatus(R.string.error, R.string.connection_error_message, ConnectionState.disconnected);
                checkExhaustFlapType();
            }
        });
    }

    /**
     * Enables the exhaust flap feature unless the type read is NOT_AVAILABLE. On failure the
     * feature stays disabled, as connect left it, and the ASD check runs anyway.
     */
    private void checkExhaustFlapType() {
        Logger.debug("AA: Determining exhaust flap type");

        showStatus(R.string.connecting, R.string.identifying_vehicle, ConnectionState.connecting);

        if(App.getInstance().getVehicleInterface() == null) {
            Logger.error("AA: Error determining exhaust flap: No vehicle interface found");
            showErrorStatus(R.string.error, ConnectionState.disconnected);
            return;
        }

        App.getInstance().getVehicleInterface().readExhaustFlapType(new BaseEcu.StateCallback() {
            @Override
            public void onSuccess(BaseEcu.ConnectionType result) {
                Logger.debug("AA: Exhaust flap type: %d", result.ordinal());
                if(result != BaseEcu.ConnectionType.NOT_AVAILABLE) {
                    if(featuresScreen != null) {featuresScreen.setExhaustFlapAvailable(true);}
                }
                checkAsdAvailability();
            }

            @Override
            public void onFailure(Exception e) {
                Logger.error("AA: Exhaust flap type could not be determined: %s", ExceptionFormatter.format(e));
                checkAsdAvailability();
            }
        });
    }

    /**
     * Last step: whatever the outcome, the status becomes connected with no text. A false or
     * failed check leaves sound design disabled, as connect set it.
     */
    private void checkAsdAvailability() {
        Logger.debug("AA: Determining ASD availability");

        showStatus(R.string.connecting, R.string.identifying_vehicle, ConnectionState.connecting);

        if(App.getInstance().getVehicleInterface() == null) {
            Logger.error("AA: Error determining ASD availability: No vehicle interface found");
            showErrorStatus(R.string.error, ConnectionState.disconnected);
            return;
        }

        App.getInstance().getVehicleInterface().checkAsdAvailability(new BaseEcu.BooleanResultCallback() {
            @Override
            public void onSuccess(Boolean available) {
                Logger.debug("AA: ASD available: %s", available ? "yes" : "no");
                if(featuresScreen != null) {featuresScreen.setSoundDesignAvailable(available);}
                updateStatus(null, null, ConnectionState.connected);
            }

            @Override
            public void onFailure(Exception e) {
                Logger.exception(e, "Determining ASD availability failed");
                updateStatus(null, null, ConnectionState.connected);
            }
        });
    }

    /**
     * Called only from onPause after the pane has stopped; cancelled makes callbacks still pending
     * drop their work.
     */
    private void disconnect() {
        Logger.debug("AA: Disconnecting ...");

        cancelled = true;

        if(App.getInstance().getAdapter() != null) {
            App.getInstance().getAdapter().disconnect();
        }
    }

    /**
     * Start of the connect chain; the device is passed through to the adapter unchanged.
     */
    private void connect(BluetoothDevice device) {
        Logger.debug("AA: Connecting ...");

        // Without the root screen no status can be shown, so a message screen is pushed instead
        // and nothing connects.
        if(featuresScreen == null) {
            Logger.error("AA: An error occurred: %s", "No root screen defined for CarScreen");
            MessageScreen.showMessage(getCarContext(), getCarContext().getString(R.string.error), "No root screen defined for CarScreen");
            return;
        }

        ConnectionState state = ConnectionState.connecting;
        showErrorStatus(R.string.connecting, state);

        // Reset here so that a pause during an earlier attempt does not block this one. Both
        // features start disabled until the checks enable them.
        cancelled = false;
        featuresScreen.setExhaustFlapAvailable(false);
        featuresScreen.setSoundDesignAvailable(false);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getCarContext());

        String adapterType = defaultSharedPreferences.getString(getCarContext().getString(R.string.adapter_type), "unknown");
        // With no adapter type stored in preferences, no connection is attempted and an alert is
        // shown instead.
        if(adapterType.equals("unknown")) {
            showAdapterUnknown();
            return;
        }

        App.getInstance().setAdapterTypeName(adapterType);

        Logger.debug("AA: Connecting with adapter type: %s", adapterType);
        String usingAdapterText = getCarContext().getString(R.string.using_adapter_format, getAdapterDisplayName(adapterType));
        String message = getCarContext().getString(R.string.connecting);
        updateStatus(message, usingAdapterText, state);
        // The protocol setting defaults to automatic. Both automatic and can start with CAN, but
        // only automatic lets ConnectErrorCallback fall back to K-line.
        String protocol = defaultSharedPreferences.getString(getCarContext().getString(R.string.protocol), "automatic");
        if(protocol.equals("automatic") || protocol.equals("can")) {
            tryProtocol(device, new CanProtocol(), protocol);
        } else if(protocol.equals("kline")) {
            tryProtocol(device, new KlineProtocol(), protocol);
        } else {
            // Any other protocol value ends in the failure alert without a connect attempt.
            this.handleConnectionFailure(null, "No matching protocol found");
            return;
        }
    }

    /**
     * Maps a stored adapter value to its label through two parallel arrays: if the value sits at
     * index i of interface_type_values, interface_types[i] is returned. A value that is not found
     * (indexOf gives -1) is returned as is.
     */
    private String getAdapterDisplayName(String adapterType) {
        String[] values = getCarContext().getResources().getStringArray(R.array.interface_type_values);
        int index = Arrays.asList(values).indexOf(adapterType);
        if(index > -1) {
            return getCarContext().getResources().getStringArray(R.array.interface_types)[index];
        }
        return adapterType;
    }

    /**
     * Called by ConnectErrorCallback after createInterface. It stores the VIN in EcuCache before
     * identifying the engine ECU. Among the vehicle steps, only a VIN failure aborts with the
     * failure alert.
     */
    final void readVin() {
        Logger.debug("AA: Reading VIN");

        showStatus(R.string.connecting, R.string.reading_vin, ConnectionState.connecting);

        if(App.getInstance().getVehicleInterface() == null) {
            Logger.error("AA: Error reading VIN: No vehicle interface found");
            showErrorStatus(R.string.error, ConnectionState.disconnected);
            return;
        }

        App.getInstance().getVehicleInterface().readVin(new BaseEcu.StringCallback() {
            @Override
            public void onSuccess(String result) {
                EcuCache.setVin(result);
                identifyEngineEcu();
            }

            @Override
            public void onFailure(Exception e) {
                handleConnectionFailure(e, "Error reading VIN");
            }
        });
    }

    /**
     * Resets the root screen to the app title in the disconnected state; used after alerts and on
     * create and resume.
     */
    private void showAppTitle() {
        updateStatus(getCarContext().getString(R.string.app_name), getCarContext().getString(R.string.android_auto_add_on_title), ConnectionState.disconnected);
    }

    /**
     * Takes string resource ids and resolves both texts, unlike showErrorStatus, which clears the
     * instruction text.
     */
    final void showStatus(int message, int instructions, ConnectionState state) {
        Context context = getCarContext();
        updateStatus(context.getString(message), context.getString(instructions), state);
    }

    private void showErrorStatus(int message, ConnectionState state) {
        updateStatus(getCarContext().getString(message), null, state);
    }

    /**
     * Every status change ends here, and changes are dropped until onCreateScreen has created the
     * root screen.
     */
    private void updateStatus(String title, String text, ConnectionState state) {
        if(featuresScreen == null) { return; }
        featuresScreen.update(title, text, state);
    }

    // picks the vehicle interface matching the detected main series
    final void createInterface(int adapterLevel) {
        // Any level other than 2, 3 or 4 gets EcuSession. Level 0 never arrives here, because
        // onDetected rejects it first.
        BaseEcu ecu;
        if(adapterLevel == 3) {
            ecu = new DefaultSession(App.getInstance().getAdapter());
        } else if(adapterLevel == 2) {
            ecu = new BmwEcuAdapter(App.getInstance().getAdapter());
        } else if(adapterLevel == 4) {
            ecu = new VinReadCommand(App.getInstance().getAdapter());
        } else {
            ecu = new EcuSession(App.getInstance().getAdapter());
        }
        App.getInstance().setVehicleInterface(ecu);
    }

    /**
     * Both hide helpers pop the top screen, which is the alert unless another screen was pushed
     * after it.
     */
    private static void hideAddOnAlert(CarContext carContext) {
        ScreenManager screenManager = carContext.getCarService(ScreenManager.class);
        screenManager.pop();
    }

    private static void hideAdapterAlert(CarContext carContext) {
        ScreenManager screenManager = carContext.getCarService(ScreenManager.class);
        screenManager.pop();
    }

    private void showAddOnRequired() {
        Logger.debug("AA: Add-on required, showing alert...");
        CarContext carContext = getCarContext();
        MessageScreen.showMessageWithAction(carContext, carContext.getString(R.string.note),
                carContext.getString(R.string.add_on_required),
                carContext.getString(R.string.ok),
                () -> hideAddOnAlert(carContext));
        // Pushing the alert leaves the root screen's status unchanged, so the status is reset to
        // the title separately.
        showAppTitle();
    }

    /**
     * The alert is popped before connect runs, so connect's status updates land on the root screen
     * beneath it.
     */
    private void retryConnect(CarContext carContext) {
        ScreenManager screenManager = carContext.getCarService(ScreenManager.class);
        screenManager.pop();
        connect(null);
    }

    private void showConnectionError() {
        Logger.debug("AA: No connection, showing alert...");
        CarContext carContext = getCarContext();
        MessageScreen.showMessageWithAction(carContext, carContext.getString(R.string.error),
                carContext.getString(R.string.connection_error_message),
                carContext.getString(R.string.retry),
                () -> retryConnect(carContext));
        showAppTitle();
    }

    private void showAdapterUnknown() {
        Logger.debug("AA: Adapter unknown, showing alert...");
        CarContext carContext = getCarContext();
        MessageScreen.showMessageWithAction(carContext, carContext.getString(R.string.note),
                carContext.getString(R.string.android_auto_unknown_adapter),
                carContext.getString(R.string.ok),
                () -> hideAdapterAlert(carContext));
        showAppTitle();
    }

    /**
     * Runs each protocol attempt, both from connect and from the K-line fallback. Any existing
     * link is dropped before connecting again with a new ConnectionListener, which carries the
     * protocol for a possible fallback.
     */
    final void tryProtocol(BluetoothDevice device, ProtocolProvider provider, String protocolName) {
        if(cancelled) {
            Logger.debug("AA: Connect was cancelled ...");
            showStatus(R.string.note, R.string.connection_terminated_message, ConnectionState.disconnected);
            return;
        }
        Logger.info("AA: Try protocol: %s", (provider instanceof CanProtocol) ? "CAN" : "KWP");

        final Adapter adapter = App.getInstance().getAdapter();
        if(adapter != null) {
            App.getInstance().getAdapter().disconnect();
        }

        // Re-read after the disconnect; a null adapter ends the attempt with a status note only.
        if(App.getInstance().getAdapter() == null) {
            Logger.warn("AA: Cannot connect, adapter is null");
            showStatus(R.string.note, R.string.connection_error_message, ConnectionState.disconnected);
            return;
        }

        App.getInstance().getAdapter().connect(device, provider, new ConnectionListener(this, provider, protocolName, device));
    }

    /**
     * Callback given to every pane: it copies the running pane's template into the shown screen
     * and asks the host to redraw. Does nothing while no pane screen is shown.
     */
    private void updateCurrentScreen() {
        if(currentScreen != null) {
            currentScreen.setTemplate(currentContent.buildTemplate());
            currentScreen.invalidate();
        }
    }

    @Override
    public void onResume(LifecycleOwner lifecycleOwner) {
        Logger.debug("AA: CarSession onResume");
        // Marks the session active in CarService.sessionState.
        flagSetter.setFlag(true);
        // Pops the top screen so that an alert left from before does not stay on top; the library
        // keeps the root screen when it is the only one.
        MessageScreen.dismiss(getCarContext());
        showAppTitle();
    }

    @Override
    public void onDestroy(LifecycleOwner lifecycleOwner) {
        Logger.debug("AA: CarSession onDestroy");
    }

    @Override
    public void onCreate(LifecycleOwner lifecycleOwner) {
        Logger.debug("AA: CarSession onCreate");

        String pkgName = getCarContext().getPackageName();
        String installerPkgName = getCarContext().getPackageManager().getInstallerPackageName(pkgName);

        Logger.debug("AA: Package name: " + pkgName + " - Installer package name: " + installerPkgName);

        showAppTitle();
    }

    @Override
    public void onPause(LifecycleOwner lifecycleOwner) {
        Logger.debug("AA: CarSession onPause");

        // Pops the top screen, then stops the pane, and disconnects the adapter once the pane
        // reports stopped.
        ScreenManager screenManager = getCarContext().getCarService(ScreenManager.class);
        screenManager.pop();

        currentContent.stop(this::disconnect);

        flagSetter.setFlag(false);
    }

    @Override
    public void onStart(LifecycleOwner lifecycleOwner) {
        Logger.debug("AA: CarSession onStart");
    }

    @Override
    public void onStop(LifecycleOwner lifecycleOwner) {
        Logger.debug("AA: CarSession onStop");
    }

    @Override
    public Screen onCreateScreen(Intent intent) {
        Logger.debug("AA: CarSession onCreateScreen");
        // the car context is the host's from here on: the panes and the back handler take it
        contentSources = Arrays.asList(
                new SensorValuesPane(getCarContext(), this::updateCurrentScreen),
                new ExhaustFlapPane(getCarContext(), this::updateCurrentScreen),
                new ActiveSoundDesignPane(getCarContext(), this::updateCurrentScreen)
        );
        // Defaults to the sensor pane so that back, pause and selection have a pane to stop.
        this.currentContent = (ContentSource) contentSources.get(0);

        // Back stops the running pane first and pops only in the completion callback. It then
        // clears currentScreen so that pane updates no longer target the popped screen.
        getCarContext().getOnBackPressedDispatcher().addCallback(new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                currentContent.stop(this::resetScreen);
            }

            private void resetScreen() {
                ScreenManager screenManager = ConnectionSession.this.getCarContext().getCarService(ScreenManager.class);
                screenManager.pop();
                currentScreen = null;
            }
        });
        featuresScreen = new VehicleFeaturesScreen(getCarContext(), screenListener);
        // Registered after the panes and root screen exist; the lifecycle then delivers onCreate
        // and the later events to this session.
        getLifecycle().addObserver(this);
        return featuresScreen;
    }
}
