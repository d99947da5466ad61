/*
 * Lets the user pick an OBD adapter type, connects to it over the chosen protocol, then runs the
 * car through a fixed chain of ECU probes before opening MenuActivity. The selection list saves
 * the picked type in shared preferences. connectAdapter reads it back with the protocol preference
 * and hands off to tryProtocol, whose ConnectionCallback and InterfaceDetectionCallback call back
 * into createInterface and readVin. From readVin on, each step is an asynchronous
 * vehicle-interface call, and its success or failure callback starts the next step and moves the
 * progress bar on by one of totalSteps. contentLayout (selection) and progressLayout (progress)
 * are swapped as the flow moves, and userCancelled is shared with the callback classes to stop an
 * attempt.
 */
package io.raldelor.bimmerlink.activities;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import io.raldelor.bimmerlink.exceptions.ErrorRecovery;
import io.raldelor.bimmerlink.exceptions.ErrorRecovery.RecoveryAction;

import protocols.CanProtocol;
import protocols.KlineProtocol;
import protocols.ProtocolProvider;

import app.diagnostics.ServiceSelector;
import app.sensorvalues.AdapterListAdapter;
import app.sensorvalues.AdapterListItem;

import cache.EcuCache;

import dialogs.StyledDialogBuilder;

import ecu.BaseEcu;
import ecu.BmwEcuAdapter;
import ecu.DefaultSession;
import ecu.EcuSession;
import ecu.EcuVariant;
import ecu.VinReadCommand;

import listeners.ClickListenerBase;

import util.ExceptionFormatter;
import util.ThemeHelper;

import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ConnectActivity extends AppCompatActivity {

    private ListView adapterListView;
    private Button continueButton;
    /**
     * Package-private so ConnectionCallback can swap the selection and progress views directly.
     */
    LinearLayout contentLayout;
    LinearLayout progressLayout;
    private LinearProgressIndicator progressIndicator;
    private TextView statusTextView;
    private TextView progressTextView;
    /**
     * The continue button sets this to false before each attempt and cancelConnection sets it to
     * true. It starts as null and is unboxed in tryProtocol, so it must be assigned before the
     * first tryProtocol call.
     */
    Boolean userCancelled;
    /**
     * Steps run from readVin (1) to identifyDscEcu (9), and setProgress divides by this value.
     */
    private int totalSteps = 9;

    /**
     * Step 3. NOT_AVAILABLE, or a failed read, skips the slave-ECU check and the flap restore
     * (steps 4 and 5) and jumps to transmission step 6. Any other type goes through checkSlaveEcu.
     */
    private void determineExhaustFlapType() {
        this.setProgress(3, true);
        App.getInstance().getVehicleInterface().readExhaustFlapType(new BaseEcu.StateCallback() {
            @Override
            public void onSuccess(BaseEcu.ConnectionType connectionType) {
                Logger.debug("Exhaust flap type: %d", connectionType.ordinal());
                if (connectionType == BaseEcu.ConnectionType.NOT_AVAILABLE) {
                    ConnectActivity.this.identifyTransmissionEcu();
                } else {
                    ConnectActivity.this.checkSlaveEcu();
                }
            }

            @Override
            public void onFailure(Exception exc) {
                Logger.debug("Exhaust flap type could not be determined");
                ConnectActivity.this.identifyTransmissionEcu();
            }
        });
    }

    /**
     * Used for ConnectionException from both connection callbacks. With no recovery info, a
     * generic dialog with an open-manual button is shown. A retryable recovery uses the caller's
     * action (Retry, which restarts connectAdapter) in place of the recovery's own action.
     * Otherwise the recovery's own action is used. Each branch disconnects the adapter after the
     * dialog is shown. Nothing happens while the activity is finishing.
     */
    final void showConnectionError(ConnectionException ex, RecoveryAction action) {
        if (!this.isFinishing()) {
            this.contentLayout.setVisibility(View.VISIBLE);
            this.progressLayout.setVisibility(View.GONE);
            if (ex.getRecovery() == null) {
                this.showDialog(this.getString(R.string.connection_error), this.getString(R.string.connection_error_message), null, true, false);
                App.getInstance().getAdapter().disconnect();
                return;
            }
            ErrorRecovery recovery = ex.getRecovery();
            if (recovery.isRetryable()) {
                this.showErrorDialogWithAction(recovery.getTitle(), recovery.getMessage(), action);
            } else {
                this.showErrorDialogWithAction(recovery.getTitle(), recovery.getMessage(), recovery.getAction());
            }

            App.getInstance().getAdapter().disconnect();
        }
    }

    /**
     * The common exit for a failed attempt: return to the selection view, show the dialog, drop
     * the adapter connection. openManual and openPurchase choose the neutral button in showDialog.
     */
    final void showError(String message, boolean openManual, boolean openPurchase) {
        if (!this.isFinishing()) {
            this.contentLayout.setVisibility(View.VISIBLE);
            this.progressLayout.setVisibility(View.GONE);
            this.showDialog(this.getString(R.string.connection_error), message, null, openManual, openPurchase);
            App.getInstance().getAdapter().disconnect();
        }
    }

    /**
     * Final step 9. The menu opens whether identification succeeds or fails, and the result is not
     * used here.
     */
    private void identifyDscEcu() {
        this.setProgress(9, true);
        Logger.debug("Identifying DSC ECU");
        App.getInstance().getVehicleInterface().readEcuInfo(new BaseEcu.EcuInfoCallback() {
            @Override
            public void onSuccess(ServiceSelector serviceSelector) {
                ConnectActivity.this.openMenu();
            }

            @Override
            public void onFailure(Exception exc) {
                ConnectActivity.this.openMenu();
            }
        });
    }

    /**
     * Step 2. On success the variant is saved with saveLastUsed and the chain moves to the exhaust
     * flap. Failure here is the only step that stops the chain and asks the user what to do.
     */
    private void identifyEngineEcu() {
        this.setProgress(2, true);
        Logger.debug("Identifying engine ECU");
        App.getInstance().getVehicleInterface().identifyEngineEcu(new BaseEcu.IdentifyCallback() {
            @Override
            public void onSuccess() {
                EcuVariant variant = App.getInstance().getVehicleInterface().getEngineEcuId();
                Logger.debug("Engine ECU: %s - %s", variant.getEcuName(), variant.getVariant());
                EcuVariant.saveLastUsed(ConnectActivity.this, variant);
                ConnectActivity.this.determineExhaustFlapType();
            }

            @Override
            public void onFailure(Exception exc) {
                Logger.debug("Identifying engine ECU failed");
                ConnectActivity.this.showEngineEcuError();
            }
        });
    }

    /**
     * Step 6. The chain always moves on to the ASD check, whatever the outcome.
     */
    private void identifyTransmissionEcu() {
        this.setProgress(6, true);
        App.getInstance().getVehicleInterface().identifyTransmissionEcu(new BaseEcu.TransmissionIdCallback() {
            @Override
            public void onSuccess() {
                ConnectActivity.this.checkAsdAvailability();
            }

            @Override
            public void onFailure(Exception exc) {
                ConnectActivity.this.checkAsdAvailability();
            }
        });
    }

    /**
     * Opens this app's system details page so the user can grant the Bluetooth permission after a
     * refusal that the system will no longer prompt for.
     */
    private void openAppSettings(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        Intent appInfo = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appInfo.setData(Uri.fromParts("package", this.getPackageName(), null));
        this.startActivity(appInfo);
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Marks only the clicked item as selected. position indexes the sorted list, because the list
     * adapter was built from it. The item's value is saved under the adapter_type key that
     * connectAdapter reads, which also makes the continue button usable.
     */
    private void onAdapterSelected(ArrayList adapterListData, AdapterListAdapter adapterListAdapter, SharedPreferences sharedPreferences, AdapterView adapterView, View view, int position, long id) {
        for (int i = 0; i < adapterListData.size(); i++) {
            AdapterListItem adapterListItem = (AdapterListItem) adapterListData.get(i);
            adapterListItem.setSelected(i == position);
        }
        adapterListAdapter.notifyDataSetChanged();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(this.getString(R.string.adapter_type), ((AdapterListItem) adapterListData.get(position)).getValue());
        editor.apply();
        continueButton.setEnabled(true);
    }

    /**
     * The handler receives this activity. For the Retry actions built by ConnectionCallback, it
     * restarts connectAdapter(null).
     */
    private void runRecoveryAction(RecoveryAction action, DialogInterface dialog, int which) {
        action.getHandler().run(this);
    }

    private void onOpenManualClicked(DialogInterface dialog, int which) {
        this.openManual();
    }

    private void onOpenWebsiteClicked(DialogInterface dialog, int which) {
        this.openPurchasePage();
    }

    /**
     * The progress view is hidden while the dialog is up. The dialog can't be closed by back or by
     * an outside touch, so the user must pick one button. Retry repeats step 2. Proceed jumps to
     * step 6 and skips the exhaust-flap and slave-ECU steps. Cancel disconnects and returns to the
     * selection view.
     */
    private void showEngineEcuError() {
        this.progressLayout.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new StyledDialogBuilder(this);
        builder.setTitle(R.string.engine_control_unit_error).setMessage(R.string.engine_control_unit_error_description).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ConnectActivity.this.progressLayout.setVisibility(View.VISIBLE);
                ConnectActivity.this.identifyEngineEcu();
            }
        }).setNeutralButton(R.string.proceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ConnectActivity.this.progressLayout.setVisibility(View.VISIBLE);
                ConnectActivity.this.identifyTransmissionEcu();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                App.getInstance().getAdapter().disconnect();
                ConnectActivity.this.contentLayout.setVisibility(View.VISIBLE);
                ConnectActivity.this.progressLayout.setVisibility(View.GONE);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void openManual() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.MANUAL_URL)));
        this.startActivity(browserIntent);
    }

    private void openMenu() {
        Intent menuIntent = new Intent(this, MenuActivity.class);
        this.startActivity(menuIntent);
    }

    private void openPurchasePage() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.PURCHASE_ADAPTER_URL)));
        this.startActivity(browserIntent);
    }

    /**
     * Step 1, without animation, since the bar is leaving indeterminate mode here. The VIN is
     * cached in EcuCache before engine identification starts. A failure ends the attempt with the
     * car-connection error.
     */
    final void readVin() {
        this.setProgress(1, false);
        App.getInstance().getVehicleInterface().readVin(new BaseEcu.StringCallback() {
            @Override
            public void onSuccess(String vin) {
                EcuCache.setVin(vin);
                ConnectActivity.this.identifyEngineEcu();
            }

            @Override
            public void onFailure(Exception exc) {
                ConnectActivity.this.showError(ConnectActivity.this.getString(R.string.car_connection_error_message), false, false);
            }
        });
    }

    final void requestBluetoothPermissions() {
        // Request code 1 is the one onRequestPermissionsResult handles.
        this.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 1);
    }

    /**
     * Step 8. Both outcomes continue to DSC identification.
     */
    private void restoreAsdState() {
        this.setProgress(8, true);
        Logger.debug("Restoring ASD state");
        App.getInstance().getVehicleInterface().restoreAsdState(this, new BaseEcu.BooleanCallback() {
            @Override
            public void onSuccess(Boolean result) {
                Logger.debug("Restored ASD state to %s", result ? "on" : "off");
                ConnectActivity.this.identifyDscEcu();
            }

            @Override
            public void onFailure(Exception exc) {
                Logger.warn("Restoring ASD state failed: %s", ExceptionFormatter.format(exc));
                ConnectActivity.this.identifyDscEcu();
            }
        });
    }

    /**
     * Step 5. A progress report counts as completion, and both paths continue to transmission step
     * 6.
     */
    private void restoreExhaustFlapState() {
        this.setProgress(5, true);
        Logger.debug("Restoring exhaust flap state");
        App.getInstance().getVehicleInterface().restoreExhaustFlapState(this, new BaseEcu.ProgressCallback() {
            @Override
            public void onFailure(Exception exception) {
                Logger.debug("Restoring exhaust flap state failed: %s", ExceptionFormatter.format(exception));
                ConnectActivity.this.identifyTransmissionEcu();
            }

            @Override
            public void onProgress(int state) {
                Logger.debug("Restored exhaust flap state to %d", state);
                ConnectActivity.this.identifyTransmissionEcu();
            }
        });
    }

    private void setProgress(int step, boolean animate) {
        // connectAdapter leaves the bar indeterminate while the adapter connects, so the first
        // step switches it to a determinate value.
        if (progressIndicator.isIndeterminate()) {
            progressIndicator.setIndeterminate(false);
        }
        statusTextView.setText(R.string.connect_car_message);
        // The float division is truncated toward zero. For example, step 4 gives 4 / 9 * 100 =
        // 44.4, shown as 44 %. Step 9 gives exactly 100.
        final int progress = (int) ((float) step / totalSteps * 100.0);
        progressTextView.setText(String.format("%d %%", progress));
        // The animated setProgress overload needs API 24 (N), so older devices jump without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressIndicator.setProgress(progress, animate);
        } else {
            progressIndicator.setProgress(progress);
        }
    }

    /**
     * Builds the adapter-type list from resources, sorts it by name and restores the saved choice.
     */
    private void loadAdapterList() {
        SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        String adapterType = sharedPreferences.getString(this.getString(R.string.adapter_type), "unknown");
        String[] adapterTypeNames = this.getResources().getStringArray(R.array.interface_types);
        String[] adapterTypeValues = this.getResources().getStringArray(R.array.interface_type_values);

        // indexOf returns -1 when the stored value is the "unknown" default or is no longer in the
        // values array. Then no item is selected and continue stays disabled until the user taps
        // one.
        int currentTypeIndex = Arrays.asList(adapterTypeValues).indexOf(adapterType);
        String currentType = "";
        if (currentTypeIndex > -1) {
            currentType = adapterTypeValues[currentTypeIndex];
        }
        continueButton.setEnabled(currentTypeIndex > -1);

        AdapterListItem currentAdapter = null;
        ArrayList adapterListData = new ArrayList();
        // Names and values are parallel arrays paired by index i, so the names array needs at
        // least as many entries as values.
        for (int i = 0; i < adapterTypeValues.length; i++) {
            Boolean isAdapterSelected = adapterTypeValues[i].equals(currentType);
            AdapterListItem listItem = new AdapterListItem(adapterTypeNames[i], adapterTypeValues[i], isAdapterSelected);
            adapterListData.add(listItem);
            if (isAdapterSelected) {
                currentAdapter = listItem;
            }
        }

        // The list is sorted after it is built. currentAdapter keeps its object reference through
        // the sort, so its new position is found below with indexOf.
        Collections.sort(adapterListData, new AdapterNameComparator());

        AdapterListAdapter adapterListAdapter = new AdapterListAdapter(this, adapterListData);
        adapterListView.setAdapter(adapterListAdapter);

        // The lambda captures this call's list, adapter and preferences so that a click updates
        // the same objects on screen.
        adapterListView.setOnItemClickListener(
                (adapterView, view, i, l) -> onAdapterSelected(adapterListData, adapterListAdapter, sharedPreferences, adapterView, view, i, l)
        );

        if (currentAdapter != null) {
            int position = adapterListData.indexOf(currentAdapter);
            adapterListView.setSelection(position);
        }
    }

    // Picks the ECU interface matching the detected adapter level
    final void createInterface(int adapterLevel) {
        // Any level other than 2, 3 or 4, including 1, gets an EcuSession. The result is stored on
        // App, and every later step in the chain uses it.
        BaseEcu ecu;
        if (adapterLevel == 3) {
            ecu = new DefaultSession(App.getInstance().getAdapter());
        } else if (adapterLevel == 2) {
            ecu = new BmwEcuAdapter(App.getInstance().getAdapter());
        } else if (adapterLevel == 4) {
            ecu = new VinReadCommand(App.getInstance().getAdapter());
        } else {
            ecu = new EcuSession(App.getInstance().getAdapter());
        }

        App.getInstance().setVehicleInterface(ecu);
    }

    private void showErrorDialogWithAction(String title, String message, RecoveryAction action) {
        this.showDialog(title, message, action, false, false);
    }

    /**
     * Builds a non-outside-cancelable dialog with an optional recovery, manual or website button.
     */
    private void showDialog(String title, String message, RecoveryAction action, boolean showOpenManual, boolean showOpenWebsite) {
        AlertDialog.Builder builder = new StyledDialogBuilder(this);
        builder.setTitle(title).setMessage(message);

        // The builder holds only one neutral button, so a later setNeutralButton replaces an
        // earlier one. The website button wins over the manual button, and the manual button wins
        // over the recovery action.
        if (action != null) {
            builder.setNeutralButton(action.getLabel(), (dialogInterface, i) -> this.runRecoveryAction(
                    action, dialogInterface, i));
        }

        if (showOpenManual) {
            builder.setNeutralButton(this.getString(R.string.open_manual), (dialogInterface, i) -> this.onOpenManualClicked(dialogInterface, i));
        }

        if (showOpenWebsite) {
            builder.setNeutralButton(this.getString(R.string.open_website), (dialogInterface, i) -> this.onOpenWebsiteClicked(dialogInterface, i));
        }

        // A dialog offering a manual or website link gets Cancel; a plain one gets OK.
        if (!showOpenManual && !showOpenWebsite) {
            builder.setPositiveButton(R.string.ok, null);
        } else {
            builder.setNegativeButton(this.getString(R.string.cancel), null);
        }

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    final void tryProtocol(BluetoothDevice device, ProtocolProvider protocol, String protocolName) {
        // Once the user has cancelled, neither the first protocol nor the K-line fallback starts.
        if (userCancelled) {
            return;
        }
        // Any protocol that is not CanProtocol is logged as KWP.
        Logger.info("Try protocol: %s", protocol instanceof CanProtocol ? "CAN" : "KWP");
        // The previous connection is dropped first, so a fallback from CAN to K-line starts on a
        // fresh connection.
        if (App.getInstance().getAdapter() != null) {
            App.getInstance().getAdapter().disconnect();
        }
        // The callback keeps the protocol, its preference name and the device so that
        // InterfaceDetectionCallback can decide whether to fall back.
        App.getInstance().getAdapter().connect(device, protocol, new ConnectionCallback(this, protocol, protocolName, device));
    }

    /**
     * tryProtocol, ConnectionCallback.onConnected and InterfaceDetectionCallback.onDetected read
     * the flag and stop. The ECU steps after readVin do not check it.
     */
    private void cancelConnection() {
        userCancelled = Boolean.TRUE;
        if (App.getInstance().getAdapter() != null) {
            App.getInstance().getAdapter().disconnect();
        }
    }

    /**
     * Step 4. The result is only logged, and both outcomes continue to step 5.
     */
    private void checkSlaveEcu() {
        this.setProgress(4, true);
        Logger.debug("Checking for slave engine control unit");
        App.getInstance().getVehicleInterface().checkSlaveEngineEcu(new BaseEcu.ReadBooleanCallback() {
            @Override
            public void onFailure(Exception exc) {
                Logger.debug("Checking for slave engine control unit failed");
                ConnectActivity.this.restoreExhaustFlapState();
            }

            @Override
            public void onSuccess(Boolean present) {
                Logger.debug("Slave engine ECU present: %s", present ? "yes" : "no");
                ConnectActivity.this.restoreExhaustFlapState();
            }
        });
    }

    /**
     * The continue button, retries and the permission grant pass null. The device-selection dialog
     * passes the BluetoothDevice the user picked.
     */
    final void connectAdapter(BluetoothDevice device) {
        this.contentLayout.setVisibility(View.GONE);
        this.progressLayout.setVisibility(View.VISIBLE);
        // The bar stays indeterminate until readVin's first setProgress call.
        progressIndicator.setProgress(0);
        progressIndicator.setIndeterminate(true);
        progressTextView.setText("");
        statusTextView.setText(R.string.connect_adapter_message);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        String adapterType = sharedPreferences.getString(this.getString(R.string.adapter_type), "unknown");
        // With no stored adapter type, nothing is connected and the method returns here.
        if (adapterType.equals("unknown")) {
            return;
        }
        App.getInstance().setAdapterTypeName(adapterType);
        Logger.debug("Connecting with adapter type: %s", adapterType);
        String protocolName = sharedPreferences.getString(this.getString(R.string.protocol), "automatic");
        // "automatic" and "can" both start with CAN, "kline" starts with K-line, and any other
        // value ends in the error dialog. Only the "automatic" name later allows the K-line
        // fallback.
        if (!protocolName.equals("automatic") && !protocolName.equals("can")) {
            if (protocolName.equals("kline")) {
                this.tryProtocol(device, new KlineProtocol(), protocolName);
                return;
            }
            this.showError(this.getString(R.string.car_connection_error_message), false, false);
            return;
        }
        this.tryProtocol(device, new CanProtocol(), protocolName);
    }

    /**
     * Step 7. If ASD is available, restoreAsdState (step 8) runs and then DSC. If it is
     * unavailable or the check fails, the chain goes straight to DSC (step 9).
     */
    private void checkAsdAvailability() {
        this.setProgress(7, true);
        Logger.debug("Determining ASD availability");
        App.getInstance().getVehicleInterface().checkAsdAvailability(new BaseEcu.BooleanResultCallback() {
            @Override
            public void onFailure(Exception exc) {
                Logger.warn("Determining ASD availability failed: %s", ExceptionFormatter.format(exc));
                ConnectActivity.this.identifyDscEcu();
            }

            @Override
            public void onSuccess(Boolean available) {
                Logger.debug("ASD available: %s", available ? "yes" : "no");
                if (available) {
                    ConnectActivity.this.restoreAsdState();
                    return;
                }
                ConnectActivity.this.identifyDscEcu();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sets the cancel flag before the default back handling, so callbacks that arrive later
        // see it.
        this.cancelConnection();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        this.setTheme(ThemeHelper.getThemeResId(this, false));
        // Keeps the display on during the multi-step connection.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_connect);

        this.adapterListView = this.findViewById(R.id.obd_adapter_selection_list_view);
        this.continueButton = this.findViewById(R.id.continue_button);
        this.contentLayout = this.findViewById(R.id.content_layout);
        this.progressLayout = this.findViewById(R.id.progress_layout);
        this.progressIndicator = this.findViewById(R.id.progress_indicator);
        this.progressTextView = this.findViewById(R.id.connect_progress_text_view);
        this.statusTextView = this.findViewById(R.id.connect_status_text_view);

        // Starts in selection mode; connectAdapter switches to the progress view.
        this.progressLayout.setVisibility(View.GONE);

        this.continueButton.setOnClickListener(new ClickListenerBase() {
            @Override
            public void handleClick(View v) {
                // Clears a previous cancellation before each new attempt.
                ConnectActivity.this.userCancelled = false;
                ConnectActivity.this.connectAdapter(null);
            }
        });

        Button cancelButton = this.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new ClickListenerBase() {
            @Override
            public void handleClick(View v) {
                ConnectActivity.this.cancelConnection();
                ConnectActivity.this.finish();
            }
        });

        Button purchaseButton = this.findViewById(R.id.purchase_button);
        // The purchase button may be absent from the layout, so it is only wired when found.
        if (purchaseButton != null) {
            purchaseButton.setOnClickListener(new ClickListenerBase() {
                @Override
                public void handleClick(View v) {
                    ConnectActivity.this.openPurchasePage();
                }
            });
        }

        // Runs after continueButton is found, because loadAdapterList enables or disables it.
        this.loadAdapterList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 from requestBluetoothPermissions is handled, and only the first
        // permission's result is checked.
        if (requestCode == 1) {
            if (permissions.length > 0) {
                String permission = permissions[0];
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // If the request was refused and no rationale can be shown, the dialog points
                    // the user to app settings. If a rationale is allowed, nothing happens.
                    if (!this.shouldShowRequestPermissionRationale(permission)) {
                        AlertDialog dialog = (new StyledDialogBuilder(this)).create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setTitle(this.getString(R.string.permission_denied));
                        dialog.setMessage(this.getString(R.string.permission_denied_bluetooth_settings));
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.open_settings), (dialogInterface, i) -> this.openAppSettings(dialogInterface, i));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), (dialogInterface, i) -> dismissDialog(dialogInterface, i));
                        dialog.show();
                    }
                } else {
                    // Once granted, the connection attempt restarts from the beginning.
                    this.connectAdapter(null);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the activity becomes visible again, for example on return from MenuActivity,
        // it goes back to the selection view.
        this.progressLayout.setVisibility(View.GONE);
        this.contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Orders adapter items by name, ignoring case. Locale.ROOT keeps the order independent of the
     * device language. The raw Comparator casts both arguments, so the sorted list must hold only
     * AdapterListItem objects.
     */
    public static class AdapterNameComparator implements Comparator {

        public int compareAdapterNames(AdapterListItem a, AdapterListItem b) {
            return a.getName().toLowerCase(Locale.ROOT).compareTo(b.getName().toLowerCase(Locale.ROOT));
        }

        @Override
        public int compare(Object a, Object b) {
            return compareAdapterNames((AdapterListItem) a, (AdapterListItem) b);
        }
    }
}
