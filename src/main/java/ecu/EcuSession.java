/*
 * Talks to vehicle control units through an Adapter. Each BaseEcu operation becomes one or more
 * diagnostic requests to a fixed unit address, and each reply is checked against the expected
 * service id, which is the request id plus 0x40 (0x1A gives 0x5A, 0x22 gives 0x62). sendRequest
 * identifies the variant at an address and caches the outcome in EcuCache; readEcuInfo,
 * readLights, controlLight and checkSlaveEngineEcu build on it. Instance state links calls:
 * identifyEngineEcu creates the reader that readSerial and readSensorValues need,
 * checkSlaveEngineEcu sets ready, and readExhaustFlapType sets connectionType. Live status reading
 * is handed to the StatusReadTask callback chain.
 */
package ecu;

import android.os.Handler;

import adapter.Adapter;
import app.diagnostics.ClutchValuesReader;
import app.diagnostics.ReaderStrategy;
import app.diagnostics.RequestRouter;
import app.diagnostics.ServiceSelector;
import cache.EcuCache;
import protocol.AckResponse;
import protocol.Request;
import command.Completion;
import command.PreparationRequest;
import parsing.AdapterUtils;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.communication.adapter.exceptions.AdapterException;
import io.raldelor.bimmerlink.exceptions.ASDException;
import io.raldelor.bimmerlink.exceptions.CommunicationException;
import io.raldelor.bimmerlink.exceptions.ExhaustFlapException;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class EcuSession extends BaseEcu {

    /**
     * Engine reader built in identifyEngineEcu once base identification succeeds. It stays null
     * before that, so readSerial and readSensorValues must only run after identification has
     * succeeded.
     */
    private ReaderStrategy ecuManager;
    /**
     * Cursor into the list being cleared by clearErrorMemories. The value -1 means no entry has
     * been processed yet, because processNextEcu increments before it reads.
     */
    private int ecuIndex = -1;

    public EcuSession(Adapter connection) {
        super(connection);
    }

    /**
     * Clears one unit per call and recurses from the clear callback, so units are handled strictly
     * one after another. Progress is reported before each unit: with four units the listener sees
     * 0, 25, 50 and 75, then onSuccess once the index passes the end. A failed clear does not stop
     * the run. It only skips resetting that unit's entries, and the listener still gets onSuccess
     * even if every clear failed.
     */
    private void processNextEcu(int memoryType, ArrayList<EcuDetails> ecuList, BaseEcu.ScanStatusListener listener) {
        ecuIndex++;
        if (ecuIndex >= ecuList.size()) {
            listener.onSuccess();
            return;
        }
        // The float cast keeps the fraction; plain integer division would give 0 for every unit
        // before the end.
        int progress = (int)((ecuIndex / (float)ecuList.size()) * 100);
        listener.onProgress(progress);
        EcuDetails ecu = ecuList.get(ecuIndex);
        byte index = ecu.getIndex().byteValue();
        clearErrorMemory(index, memoryType, new BaseEcu.EventCallback() {
            @Override
            public void onSuccess() {
                // Entries are emptied only after clearErrorMemory has verified, by reading back,
                // that the memory is empty.
                ecu.setEntries(new ArrayList<>());
                processNextEcu(memoryType, ecuList, listener);
            }
            @Override
            public void onFailure(Exception e) {
                processNextEcu(memoryType, ecuList, listener);
            }
        });
    }

    /**
     * Only ERROR_MEMORY is served by readErrorMemory and clearErrorMemory below.
     */
    @Override
    public Boolean isErrorMemoryTypeSupported(int memoryType) {
        return (memoryType == ERROR_MEMORY);
    }

    /**
     * Fixed capability answers: no active session, always logged in, keep-alive required, no
     * engine unit, and no extended addressing.
     */
    @Override
    public Boolean isSessionActive() {
        return false;
    }

    @Override
    public Boolean isLoggedIn() {
        return true;
    }

    @Override
    public Boolean requiresKeepAlive() {
        return true;
    }

    @Override
    public Boolean hasEngineEcu() {
        return false;
    }

    @Override
    public boolean usesExtendedAddressing() {
        return false;
    }

    /**
     * Identifies the variant at address 0x2A and wraps it in a ServiceSelector. If
     * ServiceSelector.create returns null, the call fails with a message-less exception. On
     * success the selector is stored through setEcuInfo before the callback runs.
     */
    @Override
    public void readEcuInfo(EcuInfoCallback callback) {
        sendRequest((byte) 0x2A, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant variant) {
                ServiceSelector manager = ServiceSelector.create(connection, variant);
                if (manager == null) {
                    callback.onFailure(new Exception());
                    return;
                }
                setEcuInfo(manager);
                callback.onSuccess(manager);
            }
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Resolves the variant at an address, preferring EcuCache. A cached INVALID marker fails at
     * once without any traffic. A cached key that still maps to a variant succeeds at once. A
     * cached key that no longer maps falls through to a fresh query.
     */
    @Override
    public void sendRequest(byte address, ReadCallback callback) {
        String codeIndex = EcuCache.getAddressIndex(address);
        if (codeIndex != null) {
            if (codeIndex.equalsIgnoreCase(EcuCache.INVALID)) {
                callback.onFailure(new Exception("Invalid address index"));
                return;
            }
            EcuVariant entry = EcuVariant.findVariant(codeIndex);
            if (entry != null) {
                Logger.info("Using cached address index %s", codeIndex);
                callback.onSuccess(entry);
                return;
            }
        }
        // Identification request 0x1A 0x80. The reply must be service 0x5A with at least 14 data
        // bytes before DtcCodeFormatter derives candidate keys from it.
        byte[] data = new byte[]{0x1A, (byte) 0x80};
        Request request = new Request(address, data);
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onResponse(AckResponse response) {
                if (response.isNegative()) {
                    callback.onFailure(new Exception("Negative response"));
                    return;
                }
                if (response.getServiceId() != 0x5A) {
                    callback.onFailure(new Exception("Invalid service identifier"));
                    return;
                }
                if (response.getData().length < 14) {
                    callback.onFailure(new Exception("Invalid response"));
                    return;
                }
                DtcCodeFormatter formatter = new DtcCodeFormatter(address, response.getData());
                // The first candidate key that matches a known variant wins and is cached. If none
                // matches, nothing is cached, so the next call for this address queries the unit
                // again.
                for (String key : formatter.getDtcVariants()) {
                    EcuVariant entry = EcuVariant.findVariant(key);
                    if (entry != null) {
                        EcuCache.store(address, key);
                        callback.onSuccess(entry);
                        return;
                    }
                }
                callback.onFailure(new Exception("No matching ecu variant"));
            }
            @Override
            public void onFailure(Exception e) {
                // Only a transport failure marks the address INVALID, so later calls for it fail
                // without sending; negative or malformed replies are not cached.
                EcuCache.store(address, EcuCache.INVALID);
                callback.onFailure(e);
            }
        });
    }

    /**
     * Wraps base identification so the engine reader is created from this session only when
     * identification succeeds; on failure ecuManager keeps its previous value.
     */
    @Override
    public void identifyEngineEcu(IdentifyCallback callback) {
        super.identifyEngineEcu(new IdentifyCallback() {
            @Override
            public void onSuccess() {
                ecuManager = ReaderStrategy.create(EcuSession.this);
                callback.onSuccess();
            }
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * ASD is not available on this session; unmuteAsd fails the same way and checkAsdAvailability
     * reports false.
     */
    @Override
    public void muteAsd(SimpleCallback result) {
        result.onFailure(new ASDException(ASDException.Reason.ASD_NOT_AVAILABLE));
    }

    /**
     * Rejects the command up front when the connection type is NOT_AVAILABLE; readExhaustFlapType
     * is where this class assigns connectionType. After prepare, 0x30 0x61 0x07 0x01 goes to 0x12
     * and must be answered with service 0x70.
     */
    @Override
    public void openExhaustFlap(CompletionCallback result) {
        ConnectionType type = getConnectionType();
        if (type == ConnectionType.NOT_AVAILABLE) {
            result.onFailure(new ExhaustFlapException(ExhaustFlapException.Reason.EXHAUST_FLAP_NOT_AVAILABLE));
            return;
        }
        PreparationRequest req = new PreparationRequest(1020);
        connection.prepare(req, new Completion() {
            @Override
            public void onSuccess() {
                byte[] data = new byte[] {0x30, 0x61, 0x07, 0x01};
                Request req = new Request((byte) 0x12, data);
                connection.sendWithProtocol(req, new Adapter.MessageCallback() {
                    @Override
                    public void onResponse(AckResponse response) {
                        if (response.getServiceId() != 0x70) {
                            result.onFailure(new CommunicationException(CommunicationException.Reason.UNEXPECTED_SERVICE_IDENTIFIER));
                            return;
                        }
                        if (!getReady()) {
                            result.onSuccess();
                            return;
                        }
                        // Reached only when getReady is true. The same payload is repeated to
                        // 0x13, and its outcome is ignored, so a failure there still ends in
                        // onSuccess.
                        Request req = new Request((byte) 0x13, data);
                        connection.sendWithProtocol(req, new Adapter.MessageCallback() {
                            @Override
                            public void onResponse(AckResponse response) {
                                result.onSuccess();
                            }
                            @Override
                            public void onFailure(Exception e) {
                                result.onSuccess();
                            }
                        });
                    }
                    @Override
                    public void onFailure(Exception e) {
                        result.onFailure(e);
                    }
                });
            }
            @Override
            public void onFailure(Exception e) {
                result.onFailure(e);
            }
        });
    }

    /**
     * Clears the locked flag, then starts the staged scan at address 0x12. ScanStage1 receives the
     * shared entry list and the listener and carries the scan on from there.
     */
    @Override
    public void readAllServiceItems(ScanStepListener listener) {
        setLocked(false);
        ArrayList<ServiceItem> ecuEntries = new ArrayList<>();
        readServiceItems((byte) 0x12, new ScanStage1(this, ecuEntries, listener));
    }

    /**
     * Only prepares the connection and returns an empty list. A prepare failure is dropped without
     * any callback once getFinished is true.
     */
    @Override
    public void loadScanCache(ScanResultCallback result) {
        PreparationRequest request = new PreparationRequest(1020);
        connection.prepare(request, new Completion() {
            @Override
            public void onSuccess() {
                result.onSuccess(new ArrayList<>());
            }
            @Override
            public void onFailure(Exception e) {
                if (getFinished()) {
                    return;
                }
                Logger.error("Error reading ECU list");
                result.onFailure(e);
            }
        });
    }

    /**
     * Reads the status of one fault code from the given unit. The entry value loses its first two
     * characters before hex decoding, matching the 0x prefix that readErrorMemory puts on codes:
     * 0x1234 becomes bytes 12 34 and the request 17 12 34.
     */
    @Override
    public void readEcuData(ParameterEntry ecuEntry, EcuDetails ecu, ReadEcuCallback callback) {
        PreparationRequest req = new PreparationRequest(1020);
        connection.prepare(req, new Completion() {
            @Override
            public void onSuccess() {
                byte[] codeRaw = AdapterUtils.hexToBytes(ecuEntry.getValue().substring(2));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write((byte) 0x17);
                // ByteArrayOutputStream inherits write(byte[]) from OutputStream, which declares
                // IOException, so the catch is needed for the code to compile.
                try {
                    stream.write(codeRaw);
                } catch (IOException e) {
                    callback.onFailure();
                    return;
                }
                byte[] data = stream.toByteArray();
                connection.sendWithProtocol(new Request(ecu.getIndex().byteValue(), data), new Adapter.MessageCallback() {
                    @Override
                    public void onResponse(AckResponse response) {
                        if (response.isNegative()) {
                            callback.onFailure();
                            return;
                        }
                        if (response.getServiceId() != 0x57) {
                            callback.onFailure();
                            return;
                        }
                        byte[] responseBytes = response.getData();
                        // The status byte sits at data index 4, so at least five bytes are
                        // required.
                        if (responseBytes.length < 5) {
                            callback.onFailure();
                            return;
                        }
                        // Splits the status byte into fields. For 0xA5: symptom is 5 (low nibble),
                        // active is true (bit 0x80 set), confirmed is true because bit 0x10 is
                        // clear, and status is 1, since (0xA5 & 0x60) >> 5 = 1.
                        FaultStatus status = new FaultStatus();
                        byte statusCode = responseBytes[4];
                        status.setSymptom(statusCode & 0xF);
                        status.setActive((statusCode & 0x80) == 0x80);
                        status.setConfirmed((statusCode & 0x10) != 0x10);
                        status.setStatus((statusCode & 0x60) >> 5);
                        // Replies shorter than 12 bytes still succeed, carrying only the status.
                        if (responseBytes.length < 12) {
                            callback.onSuccess(status);
                            return;
                        }
                        // bytes 10 and 11 are read but not used
                        byte[] mileageBytes = {responseBytes[10], responseBytes[11]};
                        callback.onSuccess(status);
                    }
                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure();
                    }
                });
            }
            @Override
            public void onFailure(Exception e) {
                callback.onFailure();
            }
        });
    }

    /**
     * Only ERROR_MEMORY is served. The request 0x18 0x02 0xFF 0xFF asks the unit for its stored
     * codes. A reply that arrives after getFinished turns true is dropped with no callback, which
     * is why clearErrorMemory resets the flag before calling here.
     */
    @Override
    protected void readErrorMemory(byte address, int memoryType, ListCallback callback) {
        if (memoryType != ERROR_MEMORY) {
            callback.onFailure(new Exception("Error memory type not supported"));
            return;
        }
        byte[] data = new byte[]{0x18, 0x02, (byte) 0xFF, (byte) 0xFF};
        Request request = new Request(address, data);
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onResponse(AckResponse response) {
                if (getFinished()) {
                    return;
                }
                if (response.isNegative()) {
                    callback.onFailure(new Exception("Negative response"));
                    return;
                }
                if (response.getServiceId() != 0x58) {
                    callback.onFailure(new Exception("Invalid service identifier"));
                    return;
                }
                byte[] responseBytes = response.getData();
                // Data byte 1 holds the entry count. Each entry takes three bytes, and the first
                // two form the code. With a count of 2 the reply must be exactly 8 bytes long,
                // codes start at offsets 2 and 5, and bytes 12 34 become 0x1234.
                byte entryCount = responseBytes[1];
                if (entryCount == 0) {
                    callback.onSuccess(new ArrayList<>());
                    return;
                }
                if (responseBytes.length != 2 + 3 * entryCount) {
                    callback.onFailure(new Exception("Invalid response length"));
                    return;
                }
                ArrayList<String> result = new ArrayList<>();
                for (int i = 0; i < entryCount; i++) {
                    int offset = i * 3 + 2;
                    byte[] raw = Arrays.copyOfRange(responseBytes, offset, offset + 2);
                    result.add(String.format("0x%s", AdapterUtils.toHex(raw)));
                }
                callback.onSuccess(result);
            }
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Identifies the variant at address 0x72 and lets RequestRouter execute the light read for it.
     * Every failure path reaches the listener as a bare onFailure, without the cause.
     */
    @Override
    public void readLights(RequestRouter.ResultListener result) {
        sendRequest((byte) 0x72, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant variant) {
                RequestRouter dtcEcu = RequestRouter.create(connection, variant);
                if (dtcEcu != null) {
                    dtcEcu.execute(result);
                } else {
                    result.onFailure();
                }
            }
            @Override
            public void onFailure(Exception e) {
                result.onFailure();
            }
        });
    }

    @Override
    public void readClutchValues(ClutchValuesReader.ClutchListener result) {
        result.onFailure();
    }

    /**
     * Requests identifier 0xF1 0x90 from address 0x40 and expects service 0x62. The VIN is taken
     * from data index 3 to the end and must decode to exactly 17 characters, so with single-byte
     * characters only a 20-byte reply passes. An all-zero VIN is rejected, and a valid one is
     * stored in name before the callback runs.
     */
    @Override
    public void readVin(StringCallback callback) {
        byte[] data = new byte[]{0x22, (byte) 0xF1, (byte) 0x90};
        Request request = new Request((byte) 0x40, data);
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onResponse(AckResponse response) {
                if (response.isNegative()) {
                    callback.onFailure(new Exception("Invalid response"));
                    return;
                }
                if (response.getServiceId() != 0x62) {
                    callback.onFailure(new Exception("Invalid response"));
                    return;
                }
                if (response.getData().length < 20) {
                    callback.onFailure(new Exception("Invalid response"));
                    return;
                }
                byte[] responseBytes = response.getData();
                byte[] vinRaw = Arrays.copyOfRange(responseBytes, 3, responseBytes.length);
                String result = new String(vinRaw);
                if (result.length() != 17) {
                    callback.onFailure(new Exception("Invalid response"));
                    return;
                }
                if (result.equals("00000000000000000")) {
                    callback.onFailure(new Exception("Invalid response"));
                    return;
                }
                name = result;
                Logger.info("VIN read: %s", result);
                callback.onSuccess(name);
            }
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Sends routine request 0x31 0x01 to 0x12 after prepare and expects service 0x71. Success is
     * reported 5000 ms later through a Handler. Created without arguments, that Handler posts to
     * the Looper of the thread running this callback.
     */
    @Override
    public void resetEngineEcu(ErrorCallback callback) {
        PreparationRequest req = new PreparationRequest(1020);
        connection.prepare(req, new Completion() {
            @Override
            public void onSuccess() {
                byte[] data = new byte[]{0x31, 0x01};
                Request request = new Request((byte) 0x12, data);
                if (EcuSession.this.getEngineEcuId().getDescriptionFilename().equals("")) {
                    request = new Request((byte) 0x12, data);
                }
                connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onResponse(AckResponse response) {
                        if (response.getServiceId() != 0x71) {
                            callback.onFailure(new Exception("Negative response"));
                            return;
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        }, 5000);
                    }
                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
            }
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Clears ready first and sets it only when the variant at 0x13 is identified, so a failure
     * leaves it false instead of keeping an earlier result.
     */
    @Override
    public void checkSlaveEngineEcu(ReadBooleanCallback callback) {
        ready = false;
        sendRequest((byte) 0x13, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant variant) {
                ready = true;
                callback.onSuccess(ready);
            }
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Clears the enabled flag, then runs the StatusReadTask chain, which fills one shared
     * EcuStatus across three reads. The chain's steps check getEnabled and stop silently when it
     * is true, so setting it abandons a read in progress without a callback.
     */
    @Override
    public void readEcuStatus(AddressCallback callback) {
        setEnabled(false);
        EcuStatus status = new EcuStatus();
        connection.prepare(new PreparationRequest(1020), new StatusReadTask(this, callback, status));
    }

    /**
     * Resets the cursor to -1 so processNextEcu starts at index 0. The cursor is instance state,
     * so one run must finish before another starts.
     */
    @Override
    public void clearErrorMemories(int memoryType, ArrayList<EcuDetails> ecuList, ScanStatusListener listener) {
        ecuIndex = -1;
        processNextEcu(memoryType, ecuList, listener);
    }

    /**
     * Delegates to the engine reader, so identifyEngineEcu must have succeeded first; ecuManager
     * is null until then.
     */
    @Override
    public void readSerial(StepCallback callback) {
        ecuManager.verify(new ReaderStrategy.Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onError(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Sends the clear request 0x14 0xFF 0xFF through the adapter held by App, not this session's
     * connection, and expects service 0x54. It then verifies by reading the memory back. Any code
     * still stored becomes a failure with no message, and only an empty list gives onSuccess.
     */
    @Override
    public void clearErrorMemory(byte address, int memoryType, EventCallback callback) {
        if (memoryType != ERROR_MEMORY) {
            callback.onFailure(new Exception("Error memory type not supported"));
            return;
        }
        Adapter adapter = App.getInstance().getAdapter();
        byte[] data = new byte[]{0x14, (byte) 0xFF, (byte) 0xFF};
        Request request = new Request(address, data);
        adapter.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onResponse(AckResponse response) {
                if (response.isNegative()) {
                    callback.onFailure(new Exception("Negative response"));
                    return;
                }
                if (response.getServiceId() != 0x54) {
                    callback.onFailure(new AdapterException("Invalid service identifier"));
                    return;
                }
                if (response.isNegative()) {
                    callback.onFailure(new Exception("Negative response"));
                    return;
                }
                // Resets the finished flag so that readErrorMemory does not drop the verification
                // reply.
                setFinished(false);
                EcuSession.this.readErrorMemory(address, memoryType, new ListCallback() {
                    @Override
                    public void onSuccess(ArrayList<String> list) {
                        if (list.size() > 0) {
                            callback.onFailure(new Exception());
                            return;
                        }
                        callback.onSuccess();
                    }
                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
            }
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Coding data is not read here; the answer is always false.
     */
    @Override
    public void readCodingData(FlagCallback callback) {
        callback.onSuccess(false);
    }

    /**
     * Same sequence as openExhaustFlap, differing only in the last payload byte, which is 0x00
     * instead of 0x01.
     */
    @Override
    public void closeExhaustFlap(CompletionCallback result) {
        ConnectionType type = getConnectionType();
        if (type == ConnectionType.NOT_AVAILABLE) {
            result.onFailure(new ExhaustFlapException(ExhaustFlapException.Reason.EXHAUST_FLAP_NOT_AVAILABLE));
            return;
        }
        PreparationRequest req = new PreparationRequest(1020);
        connection.prepare(req, new Completion() {
            @Override
            public void onSuccess() {
                byte[] data = new byte[] {0x30, 0x61, 0x07, 0x00};
                Request req = new Request((byte) 0x12, data);
                connection.sendWithProtocol(req, new Adapter.MessageCallback() {
                    @Override
                    public void onResponse(AckResponse response) {
                        if (response.getServiceId() != 0x70) {
                            result.onFailure(new CommunicationException(CommunicationException.Reason.UNEXPECTED_SERVICE_IDENTIFIER));
                            return;
                        }
                        if (!getReady()) {
                            result.onSuccess();
                            return;
                        }
                        Request req = new Request((byte) 0x13, data);
                        connection.sendWithProtocol(req, new Adapter.MessageCallback() {
                            @Override
                            public void onResponse(AckResponse response) {
                                result.onSuccess();
                            }
                            @Override
                            public void onFailure(Exception e) {
                                result.onSuccess();
                            }
                        });
                    }
                    @Override
                    public void onFailure(Exception e) {
                        result.onFailure(e);
                    }
                });
            }
            @Override
            public void onFailure(Exception e) {
                result.onFailure(e);
            }
        });
    }

    /**
     * Reports ASD as unsupported without sending any request, and stores supported as false.
     */
    @Override
    public void checkAsdAvailability(BaseEcu.BooleanResultCallback callback) {
        supported = false;
        callback.onSuccess(supported);
    }

    /**
     * Same sequence as openExhaustFlap with the shorter payload 0x30 0x61 0x00, which
     * readExhaustFlapType also uses as its probe.
     */
    @Override
    public void resetExhaustFlap(CompletionCallback result) {
        ConnectionType type = getConnectionType();
        if (type == ConnectionType.NOT_AVAILABLE) {
            result.onFailure(new ExhaustFlapException(ExhaustFlapException.Reason.EXHAUST_FLAP_NOT_AVAILABLE));
            return;
        }
        PreparationRequest req = new PreparationRequest(1020);
        connection.prepare(req, new Completion() {
            @Override
            public void onSuccess() {
                byte[] data = new byte[] {0x30, 0x61, 0x00};
                Request req = new Request((byte) 0x12, data);
                connection.sendWithProtocol(req, new Adapter.MessageCallback() {
                    @Override
                    public void onResponse(AckResponse response) {
                        if (response.getServiceId() != 0x70) {
                            result.onFailure(new CommunicationException(CommunicationException.Reason.UNEXPECTED_SERVICE_IDENTIFIER));
                            return;
                        }
                        if (!getReady()) {
                            result.onSuccess();
                            return;
                        }
                        Request req = new Request((byte) 0x13, data);
                        connection.sendWithProtocol(req, new Adapter.MessageCallback() {
                            @Override
                            public void onResponse(AckResponse response) {
                                result.onSuccess();
                            }
                            @Override
                            public void onFailure(Exception e) {
                                result.onSuccess();
                            }
                        });
                    }
                    @Override
                    public void onFailure(Exception e) {
                        result.onFailure(e);
                    }
                });
            }
            @Override
            public void onFailure(Exception e) {
                result.onFailure(e);
            }
        });
    }

    /**
     * Fails when no engine id is known. connectionType starts as NOT_AVAILABLE and stays that way
     * for a diesel engine, without any request. Otherwise it becomes PNEUMATIC only if 0x12
     * answers the probe 0x30 0x61 0x00 with service 0x70; any other reply still succeeds with
     * NOT_AVAILABLE.
     */
    @Override
    public void readExhaustFlapType(StateCallback callback) {
        if (getEngineEcuId() == null) {
            callback.onFailure(new Exception("Invalid ECU variant"));
            return;
        }
        connectionType = ConnectionType.NOT_AVAILABLE;
        if (getEngineEcuId().isDiesel()) {
            callback.onSuccess(connectionType);
            return;
        }
        byte[] data = new byte[] {0x30, 0x61, 0x00};
        Request request = new Request((byte) 0x12, data);
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onResponse(AckResponse response) {
                if (response.getServiceId() == 0x70) {
                    connectionType = ConnectionType.PNEUMATIC;
                }
                callback.onSuccess(connectionType);
            }
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Uses the same variant lookup at 0x72 as readLights, then passes the light and the listener
     * to RequestRouter.run.
     */
    @Override
    public void controlLight(LightItem light, RequestRouter.StatusListener result) {
        sendRequest((byte) 0x72, new BaseEcu.ReadCallback() {
            @Override
            public void onSuccess(EcuVariant variant) {
                RequestRouter dtcEcu = RequestRouter.create(connection, variant);
                if (dtcEcu == null) {
                    result.onFailure();
                    return;
                }
                dtcEcu.run(light, result);
            }
            @Override
            public void onFailure(Exception e) {
                result.onFailure();
            }
        });
    }

    /**
     * Prepares the connection, identifies the unit at 0x2A through readEcuInfo, and hands the
     * callback to the selector's start; stopEcu follows the same path but ends in stop.
     * Identification runs on every call, though sendRequest may answer it from EcuCache.
     */
    @Override
    public void connect(VoidCallback callback) {
        PreparationRequest req = new PreparationRequest(1020);
        connection.prepare(req, new Completion() {
            @Override
            public void onSuccess() {
                readEcuInfo(new EcuInfoCallback() {
                    @Override
                    public void onSuccess(ServiceSelector manager) {
                        manager.start(callback);
                    }
                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure();
                    }
                });
            }
            @Override
            public void onFailure(Exception e) {
                callback.onFailure();
            }
        });
    }

    /**
     * Nothing is released here; disconnect and pauseEcu both succeed at once.
     */
    @Override
    public void disconnect(DoneCallback callback) {
        callback.onSuccess();
    }

    @Override
    public void stopEcu(VoidCallback callback) {
        connection.prepare(new PreparationRequest(1020), new Completion() {
            @Override
            public void onSuccess() {
                readEcuInfo(new EcuInfoCallback() {
                    @Override
                    public void onSuccess(ServiceSelector manager) {
                        manager.stop(callback);
                    }
                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure();
                    }
                });
            }
            @Override
            public void onFailure(Exception e) {
                callback.onFailure();
            }
        });
    }

    @Override
    public void pauseEcu(DoneCallback callback) {
        callback.onSuccess();
    }

    @Override
    public void setPaused(Boolean state) {
        super.setPaused(state);
        // no engine reader when the engine ECU was not identified
        if (ecuManager != null) {
            ecuManager.setCancelled(state);
        }
    }

    /**
     * Needs identifyEngineEcu to have succeeded, because ecuManager is null before that.
     */
    @Override
    public void readSensorValues(ArrayList<SensorValue> sensorValues, ResultsCallback callback) {
        ecuManager.read(sensorValues, callback);
    }

    @Override
    public void unmuteAsd(SimpleCallback result) {
        result.onFailure(new ASDException(ASDException.Reason.ASD_NOT_AVAILABLE));
    }

    /**
     * True only when an engine id is known and it is diesel; readExhaustFlapType uses the same
     * diesel test to skip its probe.
     */
    @Override
    public Boolean isPresent() {
        if (getEngineEcuId() == null) {
            return false;
        }
        return getEngineEcuId().isDiesel();
    }
}
