/*
 * Abstract base for one vehicle controller connection over an Adapter. It holds the shared request
 * sequences, while subclasses supply the transport-level operations such as sendRequest,
 * readErrorMemory and loadScanCache. Address scans and error-memory reads both walk a list one
 * entry at a time: each sendRequest callback, success or failure, starts the next step, so only
 * one request is outstanding and an index field tracks the position. Service-item reads and resets
 * first send a PreparationRequest through the adapter and only then read or write identifier
 * 0x1001. Flags such as locked, finished and scanCancelled are shared across these chains and
 * checked inside callbacks to stop them early.
 */
package ecu;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import adapter.Adapter;
import app.diagnostics.ClutchValuesReader;
import app.diagnostics.RequestRouter;
import app.diagnostics.ServiceSelector;
import command.Completion;
import command.PreparationRequest;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.models.BMWEcuDescriptionException;
import logging.Logger;
import permissions.PermissionState;
import protocol.AckResponse;
import protocol.Request;
import tasks.EcuDescriptionLoader;

import java.util.ArrayList;

abstract public class BaseEcu {
    /**
     * Set by identifyEngineEcu from the reply to target 0x12; null until that read succeeds.
     */
    protected EcuVariant engineEcuId;
    private ServiceSelector ecuInfo;
    /**
     * Memory-type codes passed as memoryType to the error-memory methods.
     */
    public static int INFO_MEMORY = 1;
    public static int PERMANENT_ERRORS = 2;
    /**
     * Has no initializer, so it keeps the int default of 0, distinct from INFO_MEMORY (1) and
     * PERMANENT_ERRORS (2).
     */
    public static int ERROR_MEMORY;
    protected ConnectionType connectionType = ConnectionType.NOT_AVAILABLE;
    private ScanListener scanListener;
    /**
     * EcuVariant replies collected during the current scan; replaced by each startScan.
     */
    private ArrayList foundAddresses;
    protected String name;
    protected Adapter connection;
    protected Boolean ready, supported;
    /**
     * Non-null from the constructor on; resetServiceItem unboxes locked in if tests, and
     * readNextErrorMemory does the same with finished.
     */
    private Boolean paused, finished, enabled, locked;
    /**
     * Integer addresses for the current scan; loopIndex is the position of the request in flight
     * and starts at -1, so the first pre-increment lands on 0.
     */
    private ArrayList scanAddresses;
    private int loopIndex;
    /**
     * Set by cancelScan; the scan callbacks return early once it is true, which ends the chain
     * without calling the listener's onSuccess.
     */
    private Boolean scanCancelled;
    protected EcuDescription ecuDescription;
    protected EcuVariant transmissionId;
    /**
     * Per-run state of readErrorMemories: results collects one EcuDetails per answering
     * controller, index is the position in the id list, and totalCount sums the rows read so far.
     */
    protected ArrayList results;
    protected int index, totalCount;

    /**
     * Resets the scan state before the cache lookup, so a new scan discards earlier results. Both
     * cache callbacks check scanCancelled first, so a cancel during the lookup starts no requests.
     */
    public void startScan(ScanListener scanListener) {
        this.scanListener = scanListener;
        this.foundAddresses = new ArrayList();
        this.loopIndex = -1;
        this.scanCancelled = false;

        loadScanCache(new ScanResultCallback() {
            @Override
            public void onSuccess(ArrayList addresses) {
                if (scanCancelled) return;
                scanAddresses = addresses;
                boolean extendedScan = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getBaseContext()).getBoolean("extended_scan", false);
                // Fall back to the full address list when nothing was cached or extended scanning is enabled
                if (scanAddresses.size() == 0 || extendedScan) {
                    scanAddresses = EcuIdentifier.addressesFor(usesExtendedAddressing());
                }

                scanNextAddress();
            }

            @Override
            public void onFailure(Exception e) {
                if (scanCancelled) return;
                // A cache failure scans the full list for the current addressing mode, the same as
                // an empty cache.
                scanAddresses = EcuIdentifier.addressesFor(usesExtendedAddressing());
                scanNextAddress();
            }
        });
    }

    /**
     * Reads the engine controller's variant from target 0x12, stores it in engineEcuId, then loads
     * its description. onSuccess fires only after ecuDescription is built; a loader failure or a
     * BMWEcuDescriptionException reports onFailure with a null exception.
     */
    public void identifyEngineEcu(IdentifyCallback callback) {
        sendRequest((byte) 0x12, new ReadCallback() {

            @Override
            public void onSuccess(EcuVariant result) {
                engineEcuId = result;

                new EcuDescriptionLoader(result, new EcuDescriptionLoader.Listener() {
                    @Override
                    public void onFailure() {
                        callback.onFailure(null);
                    }

                    @Override
                    public void onLoaded(EcuDescription ecu) {
                        try {
                            // Built from the variant read above; if this throws, engineEcuId stays
                            // set while ecuDescription keeps its earlier value.
                            ecuDescription = new EcuDescription(result);
                        } catch (BMWEcuDescriptionException e) {
                            callback.onFailure(null);
                            return;
                        }
                        callback.onSuccess();
                    }
                }).execute();
            }

            @Override
            public void onFailure(Exception e) {
                Logger.d("Error reading engine ECU identifier");
                callback.onFailure(e);
            }
        });
    }

    /**
     * Stores the variant read from target 0x18 for getTransmissionId; a failure is logged and
     * reported with a null exception, so the cause does not reach the caller.
     */
    public void identifyTransmissionEcu(TransmissionIdCallback callback) {
        sendRequest((byte) 0x18, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant result) {
                transmissionId = result;
                callback.onSuccess();
            }

            @Override
            public void onFailure(Exception e) {
                Logger.d("Error reading transmission ECU identifier");
                callback.onFailure(null);
            }
        });
    }

    /**
     * Advances to the next address and sends one request; each reply or failure calls back into
     * this method, so addresses are probed strictly in order. When the index passes the end, the
     * listener gets the collected variants, which may be an empty list.
     */
    private void scanNextAddress() {
        if (++loopIndex >= scanAddresses.size()) {
            scanListener.onSuccess(foundAddresses);
            return;
        }

        // Progress is the share already started, measured before this request: with 12 addresses
        // and loopIndex 3 it reports (3 / 12) * 100 = 25, and the last address reports 91, never
        // 100.
        int percentComplete = (int) (((double) loopIndex / scanAddresses.size()) * 100);
        scanListener.onProgress(percentComplete);
        // Addresses are stored as Integer and narrowed to a byte, which keeps only the low 8 bits.
        byte addressByte = ((Integer) scanAddresses.get(loopIndex)).byteValue();

        sendRequest(addressByte, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant result) {
                if (scanCancelled) return;
                // Stores the variant from the reply, not the address that was sent.
                foundAddresses.add(result);
                scanNextAddress();
            }

            @Override
            public void onFailure(Exception e) {
                if (scanCancelled) return;
                // An address that does not answer is skipped and the scan goes on.
                scanNextAddress();
            }
        });
    }

    public EcuVariant getTransmissionId() {
        return transmissionId;
    }

    abstract public boolean usesExtendedAddressing();

    abstract public Boolean isPresent();

    public String getName() {
        return name;
    }

    abstract public void readEcuInfo(EcuInfoCallback callback);

    abstract public void sendRequest(byte target, ReadCallback callback);

    /**
     * With permission granted, reports true without contacting the controller. Otherwise it mutes
     * ASD through the subclass and reports false on success, so the Boolean tells which path was
     * taken.
     */
    public void restoreAsdState(Context context, BooleanCallback callback) {
        if (PermissionState.isGranted(context)) {
            callback.onSuccess(true);
            return;
        }

        muteAsd(new SimpleCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(false);
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    abstract public void muteAsd(SimpleCallback callback);

    /**
     * Maps the stored permission state to an action: granted or not required reports STATE_GRANTED
     * at once, needs pairing opens the flap, and needs reset closes it. The open and close paths
     * report their state as progress once the command completes.
     */
    public void restoreExhaustFlapState(Context context, ProgressCallback callback) {
        int permissionState = PermissionState.getState(context);
        if (permissionState == PermissionState.STATE_GRANTED || permissionState == PermissionState.STATE_NOT_REQUIRED) {
            callback.onProgress(PermissionState.STATE_GRANTED);
            return;
        }

        if (permissionState == PermissionState.STATE_NEEDS_PAIRING) {
            openExhaustFlap(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    callback.onProgress(PermissionState.STATE_NEEDS_PAIRING);
                }

                @Override
                public void onFailure(Exception exception) {
                    callback.onFailure(exception);
                }
            });
        } else if (permissionState == PermissionState.STATE_NEEDS_RESET) {
            closeExhaustFlap(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    callback.onProgress(PermissionState.STATE_NEEDS_RESET);
                }

                @Override
                public void onFailure(Exception exception) {
                    callback.onFailure(exception);
                }
            });
        }
    }

    abstract public void openExhaustFlap(CompletionCallback callback);

    /**
     * Reads the service items of one controller in four steps: send the preparation message, read
     * the controller's variant, stop if its CBS type is unsupported, then read identifier 0x1001
     * and parse it with that type. Every failure or rejection ends in onSuccess with an empty
     * list, so callers never see an error, only zero items.
     */
    protected void readServiceItems(byte target, ServiceItemsCallback callback) {
        PreparationRequest startMsg = new PreparationRequest(0x03FC);

        connection.sendAndValidate(startMsg, new Completion() {
            @Override
            public void onSuccess() {
                sendRequest(target, new ReadCallback() {
                    @Override
                    public void onSuccess(EcuVariant result) {
                        if (result == null) {
                            callback.onSuccess(new ArrayList());
                            return;
                        }

                        if (result.getCbsType() == ServiceItem.TYPE_UNSUPPORTED) {
                            callback.onSuccess(new ArrayList());
                            return;
                        }

                        // Read data by identifier 0x1001
                        Request identRequest = new Request(target, new byte[]{0x22, 0x10, 0x01});
                        connection.sendWithProtocol(identRequest, new Adapter.MessageCallback() {

                            @Override
                            public void onFailure(Exception exception) {
                                callback.onSuccess(new ArrayList());
                            }

                            @Override
                            public void onResponse(AckResponse response) {
                                // 0x62 is the positive response to read data by identifier (0x22 +
                                // 0x40); any other service id, such as a negative response, yields
                                // no items.
                                if (response.getServiceId() != 0x62) {
                                    callback.onSuccess(new ArrayList());
                                    return;
                                }

                                // The CBS type and the target are handed to the parser along with
                                // the response payload.
                                ArrayList serviceItems = ServiceItem.parseResponse(result.getCbsType(), target, response.getData());
                                callback.onSuccess(serviceItems);
                            }
                        });

                    }

                    @Override
                    public void onFailure(Exception exception) {
                        callback.onSuccess(new ArrayList());
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                callback.onSuccess(new ArrayList());
            }
        });
    }

    abstract public void readSensorValues(ArrayList<SensorValue> sensorValues, ResultsCallback callback);

    abstract public void readAllServiceItems(ScanStepListener callback);

    abstract public void loadScanCache(ScanResultCallback callback);

    abstract public void clearErrorMemories(int memoryType, ArrayList<EcuDetails> entries, ScanStatusListener callback);

    abstract public void readEcuData(ParameterEntry entry, EcuDetails group, ReadEcuCallback callback);

    /**
     * Starts a sequential read of the given memory type from each EcuVariant in ids. The shared
     * fields are reset here, so only one run can be in progress at a time. setFinished(true) stops
     * the run before the next controller without calling onComplete.
     */
    public void readErrorMemories(int memoryType, ArrayList ids, ScanProgressListener callback) {
        this.finished = false;
        this.results = new ArrayList();
        this.totalCount = 0;
        this.index = -1;

        readNextErrorMemory(ids, memoryType, callback);
    }

    /**
     * One step of the chain. Every path through the nested callbacks ends by calling this method
     * again, so a failing controller is skipped rather than stopping the run, and onComplete fires
     * once after the last id.
     */
    final void readNextErrorMemory(final ArrayList ids, final int memoryType, final ScanProgressListener callback) {
        if (getFinished()) return;

        if (++index >= ids.size()) {
            callback.onComplete(results);
            return;
        }

        // Reported before the request for this id: index 1 of 4 gives 1 / 4 * 100 = 25.0, cast to
        // 25; the last argument is the total number of rows found so far.
        float progress = (float) index / ids.size() * 100;
        callback.onProgress((int) progress, index, ids.size(), totalCount);

        // ids must hold EcuVariant objects; the cast fails on anything else.
        byte addressByte = ((EcuVariant) ids.get(index)).getAddress().byteValue();

        sendRequest(addressByte, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant result) {
                final EcuDetails group = new EcuDetails();
                group.setMemoryType(memoryType);
                group.setIndex(result.getAddress());
                group.setVariant(result);

                // The group joins the results before its rows are read, so a controller that
                // answers but whose memory read fails still appears, with no entries set.
                results.add(group);
                readErrorMemory(result.getAddress().byteValue(), memoryType, new ListCallback() {
                    @Override
                    public void onSuccess(ArrayList rows) {

                        ArrayList items = new ArrayList();
                        // Each raw row string becomes a ParameterEntry whose value is that row;
                        // details are filled in below.
                        for (String row : (ArrayList<String>) rows) {
                            ParameterEntry category = new ParameterEntry();
                            category.setValue(row);
                            items.add(category);
                        }

                        group.setEntries(items);
                        totalCount += rows.size();
                        // With no rows there is nothing to look up, so the description load is
                        // skipped.
                        if (rows.size() == 0) {
                            readNextErrorMemory(ids, memoryType, callback);
                            return;
                        }

                        // Loads the controller's description to attach a lookup detail to each
                        // entry; if loading fails, the entries keep only their raw values.
                        new EcuDescriptionLoader(result, new EcuDescriptionLoader.Listener() {
                            @Override
                            public void onFailure() {
                                readNextErrorMemory(ids, memoryType, callback);
                            }

                            @Override
                            public void onLoaded(EcuDescription ecu) {
                                for (ParameterEntry entry : (ArrayList<ParameterEntry>) group.getEntries()) {
                                    entry.setDetail(ecu.findLookup(memoryType, entry.getValue()));
                                }

                                readNextErrorMemory(ids, memoryType, callback);
                            }
                        }).execute();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        readNextErrorMemory(ids, memoryType, callback);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                readNextErrorMemory(ids, memoryType, callback);
            }
        });
    }

    protected abstract void readErrorMemory(byte target, final int memoryType, ListCallback callback);

    abstract public void readLights(RequestRouter.ResultListener callback);

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    abstract public void readClutchValues(ClutchValuesReader.ClutchListener callback);

    abstract public void readVin(StringCallback callback);

    public void cancelScan() {
        scanCancelled = true;
    }

    abstract public void resetEngineEcu(ErrorCallback callback);

    abstract public void checkSlaveEngineEcu(ReadBooleanCallback callback);

    abstract public void readEcuStatus(AddressCallback callback);

    abstract public void readSerial(StepCallback callback);

    abstract public void clearErrorMemory(byte target, int memoryType, EventCallback callback);

    abstract public void readCodingData(FlagCallback callback);

    abstract public void closeExhaustFlap(CompletionCallback callback);

    /**
     * Resets one service item: after the preparation message it writes identifier 0x1001 with the
     * item's code and expects a 0x6E reply (0x2E + 0x40). Success is reported only 5000 ms after
     * that reply. While locked is true, each stage returns without calling back, so the caller
     * gets no result at all.
     */
    public void resetServiceItem(ServiceItem item, final ActionCallback callback) {
        PreparationRequest startMessage = new PreparationRequest(0x03FC);

        connection.sendAndValidate(startMessage, new Completion() {
            @Override
            public void onSuccess() {
                if (getLocked()) {
                    return;
                }

                // Write data by identifier 0x1001; short items use the shorter payload
                byte[] requestCode = new byte[]{0x2E, 0x10, 0x01, 0x01, (byte) item.getCode(), 0x64, 0x1F, (byte) 0x80, 0x00, 0x0F, (byte) 0xFF, 0x0F, 0x3F, (byte) 0xFF, 0x00};
                // Both payloads share their first seven bytes, with the item code at position 4;
                // short items send 9 bytes instead of 15.
                if (item.getType() == ServiceItem.TYPE_SHORT) {
                    requestCode = new byte[]{0x2E, 0x10, 0x01, 0x01, (byte) item.getCode(), 0x64, 0x1F, (byte) 0xFF, (byte) 0xFF};
                }

                Request request = new Request(item.getAddress(), requestCode);
                connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        if (getLocked()) return;
                        callback.onFailure();
                    }

                    @Override
                    public void onResponse(AckResponse res) {
                        if (getLocked()) return;

                        if (res.getServiceId() != 0x6E) {
                            callback.onFailure();
                            return;
                        }

                        // A Handler built with no arguments binds to the calling thread's Looper,
                        // so this callback must run on a thread that has one; the lock is checked
                        // again when the delay ends.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getLocked()) return;
                                callback.onSuccess();
                            }
                        }, 5000);

                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                if (getLocked()) return;
                callback.onFailure();
            }
        });
    }

    abstract public void checkAsdAvailability(BooleanResultCallback callback);

    abstract public void resetExhaustFlap(CompletionCallback callback);

    abstract public void readExhaustFlapType(StateCallback callback);

    abstract public void controlLight(LightItem lightItem, RequestRouter.StatusListener callback);

    abstract public void connect(VoidCallback callback);

    abstract public void disconnect(DoneCallback callback);

    abstract public void stopEcu(VoidCallback callback);

    abstract public Boolean isSessionActive();

    abstract public Boolean isLoggedIn();

    /**
     * Defaults that subclasses may override: available, scan not done, and no keep-alive needed.
     */
    public Boolean isAvailable() {
        return true;
    }

    abstract public Boolean isErrorMemoryTypeSupported(int memoryType);

    abstract public Boolean hasEngineEcu();

    public Boolean isScanDone() {
        return false;
    }

    /**
     * True once a subclass has stored a ServiceSelector through setEcuInfo.
     */
    public Boolean hasEcuInfo() {
        return getEcuInfo() != null;
    }

    protected void setEcuInfo(ServiceSelector ecuInfo) {
        this.ecuInfo = ecuInfo;
    }

    abstract public void pauseEcu(DoneCallback callback);

    public interface StepCallback {
        void onSuccess();

        void onFailure(Exception exception);
    }

    public interface EcuInfoCallback {
        void onSuccess(ServiceSelector config);

        void onFailure(Exception exception);
    }

    public interface AddressCallback {
        void onSuccess(EcuStatus result);

        void onFailure(Exception exception);
    }

    public interface ErrorCallback {
        void onSuccess();

        void onFailure(Exception exception);
    }

    public interface StringCallback {
        void onSuccess(String str);

        void onFailure(Exception exception);
    }

    public interface EventCallback {
        void onSuccess();

        void onFailure(Exception exception);
    }

    public interface CompletionCallback {
        void onSuccess();

        void onFailure(Exception exception);
    }

    public interface BooleanResultCallback {
        void onSuccess(Boolean result);

        void onFailure(Exception exception);
    }

    public interface VoidCallback {
        void onSuccess();

        void onFailure();
    }

    public interface DoneCallback {
        void onSuccess();

        void onFailure();
    }

    public interface ActionCallback {
        void onSuccess();

        void onFailure();
    }

    public interface ProgressCallback {
        void onProgress(int progress);

        void onFailure(Exception exception);
    }

    public interface BooleanCallback {
        void onSuccess(Boolean result);

        void onFailure(Exception exception);
    }

    public interface SimpleCallback {
        void onSuccess();

        void onFailure(Exception exception);
    }

    abstract public void unmuteAsd(SimpleCallback callback);

    public interface ReadCallback {
        void onSuccess(EcuVariant result);

        void onFailure(Exception exception);
    }

    /**
     * True for instances of SpecializedEcu or any of its subclasses.
     */
    public Boolean isSpecialized() {
        return this instanceof SpecializedEcu;
    }

    public interface ReadEcuCallback {
        void onSuccess(FaultStatus result);

        void onFailure();
    }

    public interface IdentifyCallback {
        void onSuccess();

        void onFailure(Exception exception);
    }

    public interface TransmissionIdCallback {
        void onSuccess();

        void onFailure(Exception exception);
    }

    /**
     * Rows of one error memory as raw strings; readNextErrorMemory wraps each in a ParameterEntry.
     */
    protected interface ListCallback {
        void onSuccess(ArrayList<String> entries);

        void onFailure(Exception exception);
    }

    public interface ReadBooleanCallback {
        void onSuccess(Boolean result);

        void onFailure(Exception exception);
    }

    public interface ScanStepListener {
        void onResults(ArrayList results);

        void onComplete();

        void onProgress(int value);
    }

    public interface ScanStatusListener {
        void onSuccess();

        void onFailure();

        void onProgress(int value);
    }

    /**
     * Has no failure method because readServiceItems turns every failure into an empty list.
     */
    protected interface ServiceItemsCallback {
        void onSuccess(ArrayList<ServiceItem> list);
    }

    public interface ScanResultCallback {
        void onSuccess(ArrayList addresses);

        void onFailure(Exception exception);
    }

    public interface ScanListener {
        void onSuccess(ArrayList addresses);

        void onProgress(int progress);
    }

    public interface StateCallback {
        void onSuccess(ConnectionType state);

        void onFailure(Exception exception);
    }

    public interface FlagCallback {
        void onSuccess(Boolean result);

        void onFailure();
    }

    /**
     * percent and index describe the step about to start, total is the id count, and count is the
     * rows read so far; onComplete gets the EcuDetails list.
     */
    public interface ScanProgressListener {
        void onProgress(int percent, int index, int total, int count);

        void onComplete(ArrayList entries);
    }

    public interface ResultsCallback {
        void onResults(ArrayList entries);

        void onError(Exception exception);

        void onCancelled();
    }

    public Boolean requiresKeepAlive() {
        return false;
    }

    public Boolean getLocked() {
        return locked;
    }

    public Boolean getFinished() {
        return finished;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getReady() {
        return ready;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public void setPaused(Boolean paused) {
        this.paused = paused;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Adapter getConnection() {
        return connection;
    }

    public Boolean getSupported() {
        return supported;
    }

    public EcuDescription getEcuDescription() {
        return ecuDescription;
    }

    public EcuVariant getEngineEcuId() {
        return engineEcuId;
    }

    public ServiceSelector getEcuInfo() {
        return ecuInfo;
    }

    /**
     * BaseEcu itself never changes connectionType from NOT_AVAILABLE; only subclasses can set
     * another value.
     */
    public enum ConnectionType {
        NOT_AVAILABLE,
        ELECTRIC,
        ELECTRIC_WITH_TIMEOUT,
        PNEUMATIC,
        PNEUMATIC_ALTERNATIVE
    }

    /**
     * Package-private, so only classes in this package can subclass it. All flags start false,
     * which keeps the unboxing checks on locked and finished from meeting null.
     */
    BaseEcu(Adapter adapter) {
        this.ready = false;
        this.paused = false;
        this.finished = false;
        this.enabled = false;
        this.supported = false;
        this.locked = false;
        this.connection = adapter;
    }
}
