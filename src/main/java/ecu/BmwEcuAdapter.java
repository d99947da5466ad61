/*
 * Drives an engine-side diagnostic adapter on top of the inherited BaseEcu state. Each operation
 * builds a Request from a one-byte target address and a byte payload, sends it, checks the reply's
 * negative flag and service identifier, and reports to a callback supplied by the caller. Many
 * write and control operations first send a PreparationRequest(1020) through sendAndValidate and
 * only send their main request from that Completion's success. Identification goes through
 * sendRequest, which reads and fills EcuCache, and the variant it returns decides which helper
 * (ServiceSelector, RequestRouter, ClutchValuesReader, EngineEcu) handles the rest. Shared mutable
 * state includes ecuScanIndex for the sequential error-memory scan, engineEcuInterface set after
 * engine identification, and inherited flags such as ready, supported, finished and connectionType
 * that later calls read back.
 */
package ecu;

import android.os.Handler;
import android.preference.PreferenceManager;

import adapter.Adapter;
import app.diagnostics.ClutchValuesReader;
import app.diagnostics.EngineEcu;
import app.diagnostics.IdleModeService;
import app.diagnostics.RequestRouter;
import app.diagnostics.ServiceSelector;
import cache.EcuCache;
import command.Completion;
import command.PreparationRequest;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.communication.adapter.exceptions.AdapterException;
import io.raldelor.bimmerlink.exceptions.ASDException;
import io.raldelor.bimmerlink.exceptions.CommunicationException;
import io.raldelor.bimmerlink.exceptions.ExhaustFlapException;
import logging.Logger;
import protocol.AckResponse;
import protocol.Request;
import parsing.AdapterUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BMW ECU adapter.
 */
public class BmwEcuAdapter extends BaseEcu {
    /**
     * ECU scan index.
     */
    private int ecuScanIndex = -1;

    /**
     * Engine ECU interface.
     */
    private EngineEcu engineEcuInterface;

    /**
     * Constructor.
     *
     * @param connection ECU connection
     */
    public BmwEcuAdapter(Adapter connection) {
        // Most request methods use this as the inherited connection field or through
        // getConnection(); readErrorMemory and clearErrorMemory instead send through
        // App.getInstance().getAdapter(), the application-wide adapter.
        super(connection);
    }

    /**
     * Adapter callback.
     */
    public interface Callback {
        /**
         * Result callback for success cases.
         */
        void onSuccess();

        /**
         * Result callback for failure cases.
         *
         * @param exception error cause
         */
        void onError(Exception exception);
    }

    /**
     * Sends nothing; answers true whenever getEngineEcuId() returns any variant at all.
     */
    @Override
    public Boolean isAvailable() {
        return getEngineEcuId() != null;
    }

    /**
     * Null-guarded because the variant is dereferenced; with no variant the answer is false,
     * otherwise it mirrors the variant's diesel flag.
     */
    @Override
    public Boolean isPresent() {
        if (getEngineEcuId() == null) {
            return false;
        }

        return getEngineEcuId().isDiesel();
    }

    /**
     * Answers true for any memoryType without looking at it; an unsupported type only turns into
     * onFailure later, when readErrorMemory or clearErrorMemory tries to build a request for it.
     */
    @Override
    public Boolean isErrorMemoryTypeSupported(int memoryType) {
        return true;
    }

    /**
     * A session counts as active only when the variant's address index string equals this literal
     * exactly; equals is case-sensitive, so a lower-case index would not match.
     * checkAsdAvailability and readExhaustFlapType both stop early when this is true.
     */
    @Override
    public Boolean isSessionActive() {
        if (getEngineEcuId() == null) {
            return false;
        }

        return getEngineEcuId().getAddressIndex().equals("12 0F2290");
    }

    /**
     * Constant answer; no state is consulted.
     */
    @Override
    public Boolean isLoggedIn() {
        return true;
    }

    /**
     * Constant answer; no state is consulted and no variant is checked.
     */
    @Override
    public Boolean requiresKeepAlive() {
        return true;
    }

    /**
     * With a variant present, either flag is enough: a gateway address or a special variant both
     * make this true.
     */
    @Override
    public Boolean hasEngineEcu() {
        if (getEngineEcuId() == null) {
            return false;
        }

        return getEngineEcuId().isGatewayAddress() || getEngineEcuId().isSpecialVariant();
    }

    /**
     * Done here means a transmission id exists and ClutchValuesReader.create returns a reader for
     * it, so the result depends on whether that factory supports the transmission, not on
     * ecuScanIndex or any scan progress. Each call creates a new reader object just to test for
     * null.
     */
    @Override
    public Boolean isScanDone() {
        if (getTransmissionId() == null) {
            return false;
        }

        return ClutchValuesReader.create(getConnection(), getTransmissionId()) != null;
    }

    /**
     * Send a request and report success after a delay.
     *
     * @param callback callback
     */
    public void resetEcuWithDelay(final ErrorCallback callback) {
        // Create request
        Request request = new Request((byte) 18, new byte[]{0x11, 0x01});

        // Send request
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            // Any reply that reaches onSuccess, negative or not, counts as success; the response
            // is never inspected.
            @Override
            public void onSuccess(AckResponse response) {
                // Delay for 5 seconds
                Handler handler = new Handler();
                // The Handler created just above binds to the Looper of the thread running this
                // callback (Android throws if that thread has none); callback.onSuccess is then
                // posted to run 5000 ms later on that same thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                }, 5000);
            }

            // Transport failures are passed on immediately, without the delay.
            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Send the timing read request.
     *
     * @param callback callback
     * @param state    session state
     */
    public void readTiming(AddressCallback callback, EcuStatus state) {
        // Create request
        Request request = new Request((byte) 18, new byte[]{0x22, 0x40, 0x03});

        // Send request
        connection.sendWithProtocol(request, new TimingReadTask(this, callback, state));
    }

    /**
     * Constant answer, independent of the identified variant.
     */
    @Override
    public boolean usesExtendedAddressing() {
        return true;
    }

    /**
     * Two-stage identification: sendRequest is asked for address 42 first, and if that fails or
     * yields no usable ServiceSelector, identifyEcuInterface repeats the process at address 41.
     * The first selector that is neither null nor an IdleModeService is stored with setEcuInfo and
     * handed to the callback; connect and stopEcu both build on this result.
     */
    @Override
    public void readEcuInfo(final EcuInfoCallback callback) {
        sendRequest((byte) 42, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant variant) {
                // ServiceSelector.create picks an implementation for the variant; an
                // IdleModeService counts as no usable interface, so it triggers the fallback just
                // like null does.
                ServiceSelector ecu = ServiceSelector.create(connection, variant);

                // Check object type
                if (ecu == null || ecu instanceof IdleModeService) {
                    // The address-41 result goes straight to the same callback, so callers get one
                    // answer whichever address succeeded.
                    identifyEcuInterface(callback);
                    return;
                }

                // Set as ECU info and return value
                setEcuInfo(ecu);
                callback.onSuccess(ecu);
            }

            @Override
            public void onFailure(Exception exception) {
                // A failed lookup at 42, including one short-circuited by a cached INVALID marker,
                // still tries 41 before anything is reported.
                identifyEcuInterface(callback);
            }
        });
    }

    /**
     * Resolves an address byte to an EcuVariant, from EcuCache first and the bus second. The
     * checks run in this order: the skip_headunit preference for address 99, then a cached INVALID
     * marker, then a cached index that maps to a known variant, and only then a live request with
     * payload 0x22 0xF1 0x50. A successful lookup caches its index string; a transport failure
     * caches INVALID, so later calls for that address fail at once, without sending, for as long
     * as EcuCache keeps that entry.
     */
    @Override
    public void sendRequest(final byte address, final ReadCallback callback) {
        Logger.debug("Identifying ECU %02X", address);

        // Check if headunit should be skipped
        Boolean skipHeadunit = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getBaseContext())
                .getBoolean("skip_headunit", false);

        // The default shared preferences are read from the application context on every call. When
        // the flag is set, address 99 fails with a null exception, so every onFailure that can be
        // reached from here must accept null.
        if (skipHeadunit && address == 99) {
            Logger.debug("Skipping headunit");
            callback.onFailure(null);
            return;
        }

        // Get cached address index
        final String addressIndexCache = EcuCache.getAddressIndex(address);
        // A cached string is either the INVALID marker or an index stored further down; the marker
        // is compared ignoring case.
        if (addressIndexCache != null) {
            if (addressIndexCache.equalsIgnoreCase(EcuCache.INVALID)) {
                callback.onFailure(new Exception("Invalid address index"));
                return;
            }

            // Check if the cached index is an ECU
            EcuVariant cachedEcu = EcuVariant.findVariant(addressIndexCache);
            // If a cached index no longer maps to a known variant, control falls through to a
            // fresh bus query, whose success overwrites the entry.
            if (cachedEcu != null) {
                Logger.info("Using cached address index %s", addressIndexCache);
                callback.onSuccess(cachedEcu);
                return;
            }
        }

        // Create request
        Request request = new Request(address, new byte[]{0x22, (byte) 0xF1, 0x50});

        // Validate response
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onSuccess(AckResponse response) {
                // Validate response
                if (response.isNegative()) {
                    // A negative or mismatched reply fails without touching the cache, unlike a
                    // transport failure, so the next call for this address queries the bus again.
                    callback.onFailure(new Exception("Negative response"));
                    return;
                }

                // 98 is 0x62, the request's first byte 0x22 plus 0x40. The same offset pairs each
                // request in this class with the identifier it expects: 0x2F with 111, 0x2E with
                // 110, 0x31 with 113, 0x19 with 0x59 and 0x14 with 0x54.
                if (response.getServiceId() != 98) {
                    callback.onFailure(new Exception("Invalid service identifier."));
                    return;
                }

                try {
                    // Extract bytes as hex string
                    String addressIndexHex = AdapterUtils.toHex(response.getData(), 3, 3);
                    // %02X renders the address byte as two upper-case hex digits, with negative
                    // bytes taken as unsigned, so address 18 gives the prefix "12 " and (byte) -33
                    // gives "DF ". The prefix is followed by the response bytes selected with
                    // toHex(data, 3, 3); this is the string form that EcuCache stores and
                    // isSessionActive compares.
                    final String addressIndex = String.format("%02X %s", address, addressIndexHex);

                    Logger.debug("ECU identified: %s", addressIndex);

                    // Check if the index is an ECU
                    EcuVariant ecu = EcuVariant.findVariant(addressIndex);
                    if (ecu == null) {
                        // An index that matches no known variant fails with a null exception and
                        // is not cached, so it is queried again on the next call.
                        callback.onFailure(null);
                        return;
                    }

                    // Cache address and return result
                    EcuCache.store(address, addressIndex);
                    callback.onSuccess(ecu);
                } catch (IllegalArgumentException ex) {
                    // An IllegalArgumentException thrown while extracting or formatting the
                    // identifier ends in failure, and the cache stays as it was.
                    callback.onFailure(new Exception("Identifier could not be extracted."));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                // Invalidate address for any error
                EcuCache.store(address, EcuCache.INVALID);
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Wraps the base identification so that engineEcuInterface is built only after it succeeds.
     * setPaused and readSensorValues depend on that field, and readSensorValues fails until it
     * exists. On failure the field keeps whatever value it already had.
     */
    @Override
    public void identifyEngineEcu(final IdentifyCallback callback) {
        super.identifyEngineEcu(new IdentifyCallback() {
            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }

            @Override
            public void onSuccess() {
                // EngineEcu.create is given this adapter itself rather than the raw connection.
                engineEcuInterface = EngineEcu.create(BmwEcuAdapter.this);
                callback.onSuccess();
            }
        });
    }

    /**
     * Only the preparation step is sent here; what follows it is left to UnlockTask, which is
     * given this adapter and the caller's callback.
     */
    @Override
    public void muteAsd(SimpleCallback callback) {
        // Create preparation request
        PreparationRequest request = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(request, new UnlockTask(this, callback));
    }

    /**
     * Rejects NOT_AVAILABLE up front, then, after the preparation step, sends to address 18 a
     * five-byte payload chosen by connectionType. Both electric types send the same bytes, and the
     * two pneumatic types differ only in the last byte; closeExhaustFlap uses the opposite last
     * byte for each type. When the ready flag set by checkSlaveEngineEcu is true, the same payload
     * is repeated to address 19, and either outcome of that second send reports success.
     */
    @Override
    public void openExhaustFlap(final CompletionCallback callback) {
        // Check if exhaust flap is available
        if (getConnectionType() == ConnectionType.NOT_AVAILABLE) {
            callback.onFailure(new ExhaustFlapException(ExhaustFlapException.Reason.EXHAUST_FLAP_NOT_AVAILABLE));
            return;
        }

        // Create preparation request
        PreparationRequest request = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(request, new Completion() {
            @Override
            public void onSuccess() {
                // Select request data by flap type
                byte[] data = null;
                if (getConnectionType() == ConnectionType.PNEUMATIC) {
                    data = new byte[]{0x2F, 0x40, 0x61, 0x03, 0x01};
                } else if (getConnectionType() == ConnectionType.ELECTRIC) {
                    data = new byte[]{0x2F, 0x40, 0x60, 0x03, 0x64};
                } else if (getConnectionType() == ConnectionType.ELECTRIC_WITH_TIMEOUT) {
                    data = new byte[]{0x2F, 0x40, 0x60, 0x03, 0x64};
                } else if (getConnectionType() == ConnectionType.PNEUMATIC_ALTERNATIVE) {
                    data = new byte[]{0x2F, 0x40, 0x61, 0x03, 0x00};
                }

                // The type is read again inside this callback, so null here means connectionType
                // held none of the four listed types when the preparation step completed, for
                // example NOT_AVAILABLE set in the meantime by readExhaustFlapType. The failure
                // reason reused for this is NO_MESSAGE_DATA_RECEIVED.
                if (data == null) {
                    callback.onFailure(new CommunicationException(CommunicationException.Reason.NO_MESSAGE_DATA_RECEIVED));
                    return;
                }

                // Create request
                final Request request = new Request((byte) 18, data);

                // Send request
                connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onSuccess(final AckResponse response) {
                        // Validate response
                        if (response.isNegative() && response.getErrorCode() == 34) {
                            callback.onFailure(new ExhaustFlapException(ExhaustFlapException.Reason.EXHAUST_FLAP_CONDITIONS_NOT_CORRECT));
                            return;
                        }
                        
                        // Only error code 34 on a negative reply gets the conditions-not-correct
                        // reason; any other reply is judged by its service identifier, which must
                        // be 111 (0x2F plus 0x40).
                        if (response.getServiceId() != 111) {
                            callback.onFailure(new CommunicationException(CommunicationException.Reason.UNEXPECTED_SERVICE_IDENTIFIER));
                            return;
                        }

                        // Send follow-up request if needed
                        if (getReady()) {
                            // getReady() reflects the flag that checkSlaveEngineEcu sets only
                            // after address 19 identifies. The follow-up reuses the exact payload
                            // that address 18 just accepted.
                            Request resetRequest = new Request((byte) 19, request.getData());

                            connection.sendWithProtocol(resetRequest, new Adapter.MessageCallback() {
                                @Override
                                public void onSuccess(AckResponse response) {
                                    callback.onSuccess();
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    // Failure of the follow-up still reports success, so the
                                    // caller's result reflects only the send to address 18.
                                    callback.onSuccess();
                                }
                            });
                            return;
                        }

                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        callback.onFailure(exception);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Clears the locked flag, then starts readServiceItems on address 18 with a list made fresh
     * for each call, so nothing from an earlier run is carried over; ListLoadTask fills that list
     * and reports through the listener.
     */
    @Override
    public void readAllServiceItems(ScanStepListener listener) {
        // Reset data
        setLocked(false);

        // Create empty list
        ArrayList<ServiceItem> ecuDataList = new ArrayList<>();

        // Load ECU list
        readServiceItems((byte) 18, new ListLoadTask(this, ecuDataList, listener));
    }

    /**
     * After the preparation step, reads the ECU list from address 16 with payload 0x22 0x16 0x00.
     * The reply must carry a two-byte big-endian count at data indexes 3 and 4 followed by exactly
     * that many one-byte entries; bytes 0 to 2 are not inspected. Once getFinished() is true,
     * failures are swallowed and the callback hears nothing; the success path has no such gate.
     */
    @Override
    public void loadScanCache(final ScanResultCallback callback) {
        // Create preparation request
        PreparationRequest request = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(request, new Completion() {
            @Override
            public void onSuccess() {
                // Send request for ECU list
                Request scanCacheRequest = new Request((byte) 16, new byte[]{0x22, 0x16, 0x00});

                connection.sendWithProtocol(scanCacheRequest, new Adapter.MessageCallback() {
                    @Override
                    public void onSuccess(AckResponse response) {
                        if (response.isNegative()) {
                            Logger.debug("Error reading ECU list");
                            callback.onFailure(new Exception("Negative response"));
                            return;
                        }

                        if (response.getServiceId() != 98) {
                            Logger.debug("Error reading ECU list");
                            callback.onFailure(new Exception("Invalid service identifier."));
                            return;
                        }

                        // Extract and validate response data
                        byte[] data = response.getData();
                        // Five bytes is the minimum needed to read the length field at indexes 3
                        // and 4.
                        if (data.length < 5) {
                            Logger.debug("Error reading ECU list");
                            callback.onFailure(new Exception("Invalid response length."));
                            return;
                        }

                        // Calculate data length
                        int dataLength = ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
                        // The declared length must cover every byte after the five-byte prefix;
                        // for example data[3] = 0x00 and data[4] = 0x03 give 3, so only an 8-byte
                        // reply passes, and it yields three entries from indexes 5, 6 and 7.
                        if (data.length != dataLength + 5) {
                            Logger.debug("Error reading ECU list");
                            callback.onFailure(new Exception("Invalid response length."));
                            return;
                        }

                        // Extract ECU list
                        ArrayList<Integer> ecuList = new ArrayList<>();
                        for (int i = 5; i < data.length; i++) {
                            // The mask turns a signed byte such as (byte) 0xA0, which Java reads
                            // as -96, into 160.
                            int value = data[i] & 0xFF;
                            ecuList.add(new Integer(value));
                        }

                        callback.onSuccess(ecuList);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // A late failure after the scan is marked finished ends here with no
                        // callback at all.
                        if (getFinished()) {
                            return;
                        }

                        Logger.debug("Error reading ECU list");
                        callback.onFailure(exception);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                if (getFinished()) {
                    return;
                }

                Logger.debug("Error reading ECU list");
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Builds a request for the ECU at details.getIndex(): 25 (0x19), 0x04, the bytes parsed from
     * the entry's value after its first two characters, then 0xFF. substring(2) strips a
     * two-character prefix such as the "0x" that readErrorMemory puts on each code before
     * iterateItems stores it as an entry value. The reply must be positive, carry service
     * identifier 89 (0x59) and hold at least six data bytes; byte 5 is the status, and the fault
     * code comes from a search of the whole reply.
     */
    @Override
    public void readEcuData(final ParameterEntry entry, final EcuDetails details, final ReadEcuCallback callback) {
        // Create preparation request
        PreparationRequest unlockRequest = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(unlockRequest, new Completion() {
            @Override
            public void onSuccess() {
                // Create request data
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // ByteArrayOutputStream.write(int) keeps only the low 8 bits and declares no
                // exception, whereas write(byte[]) comes from OutputStream and declares
                // IOException, which is why only that call is wrapped.
                data.write(25);
                data.write(0x04);

                try {
                    data.write(AdapterUtils.hexToBytes(entry.getValue().substring(2)));
                } catch (IOException ex) {
                    callback.onFailure();
                    return;
                }

                data.write(0xFF);

                // Create request
                Request request = new Request(details.getIndex().byteValue(), data.toByteArray());
                connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onSuccess(AckResponse response) {
                        // Validate response
                        if (response.isNegative()) {
                            callback.onFailure();
                            return;
                        }
                        if (response.getServiceId() != 89) {
                            callback.onFailure();
                            return;
                        }
                        if (response.getData().length < 6) {
                            callback.onFailure();
                            return;
                        }

                        // Parse response data
                        FaultStatus faultStatus = new ExtendedFaultStatus();

                        // The byte is sign-extended into the int, but every mask tested below lies
                        // within the low eight bits, so the sign has no effect on the results.
                        int statusBits = response.getData()[5];
                        boolean active = (statusBits & 0x80) == 0x80;
                        faultStatus.setActive(active);

                        // Confirmed is set when bit 0x10 is clear; for example status 0x90 gives
                        // active true and confirmed false, while 0x80 gives active true and
                        // confirmed true.
                        boolean confirmed = (statusBits & 0x10) != 0x10;
                        faultStatus.setConfirmed(confirmed);

                        // The stored status keeps only bits 0x01, 0x04, 0x08, 0x20 and 0x40; for
                        // example a byte of 0xFF (the int -1) becomes 0x6D, and 0x90 becomes 0x00.
                        faultStatus.setStatus(statusBits & 0x6D);

                        // Extract code
                        String codeData = AdapterUtils.toHex(response.getData());
                        // The entire reply is rendered as hex and searched for "1700" followed by
                        // six hex digits. A match can begin at any character offset, including
                        // halfway through a byte, and the class [0-9A-F] matches upper-case digits
                        // only.
                        String pattern = "1700([0-9A-F]{6})";
                        Pattern compiledPattern = Pattern.compile(pattern);
                        Matcher matcher = compiledPattern.matcher(codeData);

                        int code = 0;
                        while (matcher.find()) {
                            String codeString = matcher.group(1);
                            if (codeString.length() != 6) {
                                continue;
                            }

                            byte[] codeBytes = AdapterUtils.hexToBytes(codeString);
                            if (codeBytes.length != 3) {
                                continue;
                            }

                            // Keeps the largest 24-bit value among all matches; for example bytes
                            // 12 34 56 give 0x123456 = 1193046, and a later match of 01 00 00
                            // (65536) does not replace it.
                            code = Math.max(code, ((codeBytes[0] & 0xFF) << 16) + ((codeBytes[1] & 0xFF) << 8) + (codeBytes[2] & 0xFF));
                        }

                        // Zero doubles as "no match", so a code of 000000 is never set and the
                        // status keeps whatever code ExtendedFaultStatus starts with.
                        if (code > 0) {
                            faultStatus.setCode(code);
                        }

                        callback.onSuccess(faultStatus);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        callback.onFailure();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure();
            }
        });
    }

    /**
     * Picks the request by memory type, sends it through the application-wide adapter rather than
     * this instance's connection, and turns the reply into "0x"-prefixed hex strings. Error and
     * permanent types expect service identifier 0x59, and info memory expects 0x62. Records are
     * read as four-byte groups starting at codeIndex; the first three bytes of each group form a
     * code and the fourth is skipped.
     */
    @Override
    protected void readErrorMemory(byte ecuAddress, int type, ListCallback callback) {
        Logger.debug("Reading error memory of type %d with address %02X", type, ecuAddress);

        // Create request
        Request request = null;

        // Determine request by error memory type
        if (type == BaseEcu.ERROR_MEMORY) {
            request = new Request(ecuAddress, new byte[]{0x19, 0x02, 0x0C});
        } else if (type == BaseEcu.INFO_MEMORY) {
            request = new Request(ecuAddress, new byte[]{0x22, 0x20, 0x00});
        } else if (type == BaseEcu.PERMANENT_ERRORS) {
            request = new Request(ecuAddress, new byte[]{0x19, 0x0F, 0x0C});
        }

        // Validate request
        if (request == null) {
            Logger.debug("Error reading error memory");
            callback.onFailure(new Exception("Unknown error memory type"));
            return;
        }

        // Send request
        App.getInstance().getAdapter().sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onSuccess(AckResponse response) {
                // Validate response
                if (response.isNegative()) {
                    Logger.debug("Error reading error memory");
                    callback.onFailure(new Exception("Negative response"));
                    return;
                }
                if (type == BaseEcu.ERROR_MEMORY || type == BaseEcu.PERMANENT_ERRORS) {
                    if (response.getServiceId() != 0x59) {
                        Logger.debug("Error reading error memory");
                        callback.onFailure(new AdapterException("Invalid service identifier"));
                        return;
                    }
                } else if (type == BaseEcu.INFO_MEMORY) {
                    if (response.getServiceId() != 0x62) {
                        Logger.debug("Error reading error memory");
                        callback.onFailure(new AdapterException("Invalid service identifier"));
                        return;
                    }
                }

                // Codes start at data offset 3 by default and at 2 for permanent errors, but a
                // 0xFF at offset 2 forces offset 3 whatever the type.
                int codeIndex = 3;
                if (type == BaseEcu.PERMANENT_ERRORS) {
                    codeIndex = 2;
                }

                // Index 2 is read with no length check, so the reply must hold at least three data
                // bytes. The cast is needed because the array elements are signed and 0xFF
                // compares as -1.
                if (response.getData()[2] == (byte) 0xFF) {
                    codeIndex = 3;
                }

                // Integer division drops a trailing partial record; for example 14 data bytes with
                // codeIndex 3 give (14 - 3) / 4 = 2 codes, from bytes 3–5 and 7–9, and the three
                // leftover bytes 11–13 are ignored.
                int codeCount = (response.getData().length - codeIndex) / 4;

                byte[] responseData = response.getData();
                ArrayList<String> codeList = new ArrayList<String>();

                // Extract code list
                for (int i = 0; i < codeCount; i++) {
                    codeList.add(String.format("0x%s", AdapterUtils.toHex(Arrays.copyOfRange(responseData, codeIndex + (i * 4), codeIndex + 3 + (i * 4)))));
                }

                // Return code list
                callback.onSuccess(codeList);
            }

            @Override
            public void onFailure(Exception exception) {
                Logger.debug("Error reading error memory");
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Identifies address 64 through sendRequest, so the cache applies, then lets
     * RequestRouter.create choose a handler for that variant. A null handler and a failed
     * identification both end in a bare onFailure, and the exception is dropped.
     */
    @Override
    public void readLights(final RequestRouter.ResultListener callback) {
        sendRequest((byte) 64, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant variant) {
                // Get ECU data
                RequestRouter ecu = RequestRouter.create(connection, variant);

                if (ecu == null) {
                    callback.onFailure();
                    return;
                }

                ecu.execute(callback);
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure();
            }
        });
    }

    /**
     * Same flow as readLights but at address 24 with ClutchValuesReader. isScanDone calls the same
     * factory with the transmission id instead of the variant identified here.
     */
    @Override
    public void readClutchValues(final ClutchValuesReader.ClutchListener callback) {
        sendRequest((byte) 24, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant variant) {
                // Get ECU data
                ClutchValuesReader ecu = ClutchValuesReader.create(connection, variant);

                if (ecu == null) {
                    callback.onFailure();
                    return;
                }

                ecu.readValues(callback);
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure();
            }
        });
    }

    /**
     * Reads from address 64 directly, bypassing sendRequest and its cache. The data from offset 3
     * to the end is decoded with the platform default charset and must come to exactly 17
     * characters that are not all zeros. A VIN that passes is also stored in the inherited name
     * field before the callback runs.
     */
    @Override
    public void readVin(final StringCallback callback) {
        Logger.debug("Reading VIN");

        // Create request
        Request request = new Request((byte) 64, new byte[]{0x22, (byte) 0xF1, (byte) 0x90});

        // Send request
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onSuccess(AckResponse response) {
                // Validate response
                if (response.isNegative()) {
                    callback.onFailure(new Exception("Negative response"));
                    return;
                }
                if (response.getServiceId() != 98) {
                    callback.onFailure(new AdapterException("Invalid service identifier"));
                    return;
                }

                // Extract VIN data
                byte[] vinBytes = Arrays.copyOfRange(response.getData(), 3, response.getData().length);
                String vin = new String(vinBytes);

                // Validate VIN
                if (vin.length() != 17) {
                    // The length is counted in characters after decoding, so a reply of 3 + 17
                    // data bytes passes, while any extra trailing byte, such as padding, makes it
                    // fail.
                    callback.onFailure(new AdapterException("Invalid VIN length"));
                    return;
                }

                if (vin.equals("00000000000000000")) {
                    callback.onFailure(new AdapterException("Invalid VIN"));
                    return;
                }

                Logger.debug("VIN read: %s", vin);

                // Set VIN and return result
                name = vin;
                callback.onSuccess(vin);
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Only the preparation step is sent here; DiagnosticStartTask is given this adapter and the
     * callback for the rest.
     */
    @Override
    public void resetEngineEcu(final ErrorCallback callback) {
        // Create preparation request
        PreparationRequest unlockRequest = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(unlockRequest, new DiagnosticStartTask(this, callback));
    }

    /**
     * ready is cleared before the lookup, so a failed or still-pending check leaves the address-19
     * follow-up in the exhaust-flap methods switched off. It becomes true only when sendRequest
     * identifies a variant at address 19; a cached INVALID marker for 19 fails at once.
     */
    @Override
    public void checkSlaveEngineEcu(final ReadBooleanCallback callback) {
        Logger.debug("Checking slave engine ECU");

        // Reset data
        ready = false;

        // Identify slave engine ECU
        sendRequest((byte) 19, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant variant) {
                ready = true;
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(Exception exception) {
                Logger.debug("Error checking slave engine ECU");
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Clears the enabled flag and creates a fresh EcuStatus for each call. After the preparation
     * step, AuthSequenceTask receives that state; readEcuDetails and readTiming also accept an
     * EcuStatus, so one state object can be threaded through a multi-step sequence.
     */
    @Override
    public void readEcuStatus(AddressCallback callback) {
        setEnabled(false);

        // Create session state
        EcuStatus state = new EcuStatus();

        // Create preparation request
        PreparationRequest unlockRequest = new PreparationRequest(1020);
        connection.sendAndValidate(unlockRequest, new AuthSequenceTask(this, callback, state));
    }

    /**
     * Sends one clear request to address (byte) -33, which is 0xDF unsigned, then rescans every
     * ECU in ecuList from the start whether the clear succeeded or not, so the listener reports
     * the rescan and not the clear itself. Permanent errors are rejected before anything is sent.
     */
    @Override
    public void clearErrorMemories(final int type, final ArrayList<EcuDetails> ecuList, final ScanStatusListener listener) {
        // Create request
        Request request;
        if (type == ERROR_MEMORY) {
            request = new Request((byte) -33, new byte[]{0x14, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        } else if (type == INFO_MEMORY) {
            request = new Request((byte) -33, new byte[]{0x31, 0x01, 0x0F, 0x06});
        } else {
            listener.onFailure();
            return;
        }

        // Send request
        getConnection().sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onSuccess(AckResponse response) {
                // The reply is not inspected; the rescan is what shows whether the codes are gone.
                restartEcuScan(type, ecuList, listener);
            }

            @Override
            public void onFailure(Exception exception) {
                restartEcuScan(type, ecuList, listener);
            }
        });
    }

    /**
     * After the preparation step, writes a zero-filled record to address 18: 0x2E 0x40 0x07
     * followed by four zero bytes when the variant has a special address, otherwise 0x2E 0x40 0x08
     * followed by five zero bytes. Success requires a positive reply with service identifier 110.
     */
    @Override
    public void readSerial(final StepCallback callback) {
        // Create preparation request
        PreparationRequest unlockRequest = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(unlockRequest, new Completion() {
            @Override
            public void onSuccess() {
                // Build request data
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    // The variant is dereferenced without a null check, so an identified engine
                    // variant is a precondition for this branch.
                    if (getEngineEcuId().hasSpecialAddress()) {
                        data.write(new byte[]{0x2E});
                        data.write(new byte[]{0x40});
                        data.write(new byte[]{0x07});
                        data.write(new byte[]{0x00});
                        data.write(new byte[]{0x00});
                        data.write(new byte[]{0x00});
                        data.write(new byte[]{0x00});
                    } else {
                        data.write(new byte[]{0x2E});
                        data.write(new byte[]{0x40});
                        data.write(new byte[]{0x08});
                        data.write(new byte[]{0x00});
                        data.write(new byte[]{0x00});
                        data.write(new byte[]{0x00});
                        data.write(new byte[]{0x00});
                        data.write(new byte[]{0x00});
                    }
                } catch (IOException ex) {
                    callback.onFailure(new Exception());
                    return;
                }

                // Create request
                final Request request = new Request((byte) 18, data.toByteArray());
                connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onSuccess(AckResponse response) {
                        // Validate response
                        if (response.isNegative()) {
                            callback.onFailure(new Exception("Negative response"));
                            return;
                        }
                        // 110 is 0x6E, the first payload byte 0x2E plus 0x40.
                        if (response.getServiceId() != 110) {
                            callback.onFailure(new Exception("Invalid service identifier."));
                            return;
                        }

                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        callback.onFailure(exception);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Clears one ECU's memory, checks the reply (0x54 for errors, 0x71 for info), clears the
     * finished flag, then reads the same memory again and succeeds only if that read returns an
     * empty list. Permanent errors are rejected before anything is sent.
     */
    @Override
    public void clearErrorMemory(final byte ecuAddress, final int type, final EventCallback callback) {
        Logger.debug("Clearing error memory of type %d with address %02X", type, ecuAddress);

        // Create request
        Request request = null;

        // Determine request by error memory type
        if (type == BaseEcu.ERROR_MEMORY) {
            request = new Request(ecuAddress, new byte[]{0x14, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        } else if (type == BaseEcu.INFO_MEMORY) {
            request = new Request(ecuAddress, new byte[]{0x31, 0x01, 0x0F, 0x06});
        }

        // Validate request
        if (request == null) {
            Logger.debug("Error clearing error memory");
            callback.onFailure(new Exception("Invalid error memory type"));
            return;
        }

        // Send request
        App.getInstance().getAdapter().sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onSuccess(AckResponse response) {
                // Validate response
                if (response.isNegative()) {
                    Logger.debug("Error clearing error memory");
                    callback.onFailure(new Exception("Negative response"));
                    return;
                }

                // The expected identifier depends on the type: 0x54 answers the 0x14 clear and
                // 0x71 answers the 0x31 routine.
                if (type == BaseEcu.ERROR_MEMORY) {
                    if (response.getServiceId() != 0x54) {
                        Logger.debug("Error clearing error memory");
                        callback.onFailure(new AdapterException("Invalid service identifier"));
                        return;
                    }
                } else if (type == BaseEcu.INFO_MEMORY) {
                    if (response.getServiceId() != 0x71) {
                        Logger.debug("Error clearing error memory");
                        callback.onFailure(new AdapterException("Invalid service identifier"));
                        return;
                    }
                }

                // Validate status response
                if (response.isNegative()) {
                    Logger.debug("Error clearing error memory");
                    callback.onFailure(new Exception("Negative response"));
                    return;
                }

                // Reset finished flag
                setFinished(false);

                // Read error memory again
                readErrorMemory(ecuAddress, type, new ListCallback() {
                    @Override
                    public void onSuccess(ArrayList<String> dataList) {
                        // Check if list is empty
                        if (dataList.size() > 0) {
                            // A non-empty list means codes survived the clear; for example one
                            // remaining code "0x123456" fails the call with a message-less
                            // exception even though the clear itself was acknowledged.
                            callback.onFailure(new Exception());
                            return;
                        }

                        // Return result
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        Logger.debug("Error clearing error memory");
                        callback.onFailure(exception);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                Logger.debug("Error clearing error memory");
                callback.onFailure(exception);
            }
        });
    }

    /**
     * After the preparation step, reads 0x22 0x37 0xFE from address 18 and reports locked as true
     * when data byte 3 is zero. The reply is judged solely by service identifier 98, and every
     * failure path drops its exception.
     */
    @Override
    public void readCodingData(final FlagCallback callback) {
        // Create preparation request
        PreparationRequest unlockRequest = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(unlockRequest, new Completion() {
            @Override
            public void onSuccess() {
                // Create request
                Request request = new Request((byte) 18, new byte[]{0x22, 0x37, (byte) 0xFE});
                connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onSuccess(AckResponse response) {
                        // Validate response
                        if (response.getServiceId() == 98) {
                            // Check data byte
                            Boolean locked = (response.getData()[3] == 0);

                            // Return result
                            callback.onSuccess(locked);
                        } else {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        callback.onFailure();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure();
            }
        });
    }

    /**
     * Mirror of openExhaustFlap with the opposite last byte for each type: electric types send
     * 0x00 instead of 0x64, pneumatic sends 0x00 instead of 0x01, and pneumatic-alternative sends
     * 0x01 instead of 0x00. Validation and the address-19 follow-up work exactly as when opening.
     */
    @Override
    public void closeExhaustFlap(final CompletionCallback callback) {
        // Check if exhaust flap is available
        if (getConnectionType() == ConnectionType.NOT_AVAILABLE) {
            callback.onFailure(new ExhaustFlapException(ExhaustFlapException.Reason.EXHAUST_FLAP_NOT_AVAILABLE));
            return;
        }

        // Create preparation request
        PreparationRequest request = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(request, new Completion() {
            @Override
            public void onSuccess() {
                // Select request data by flap type
                byte[] data = null;
                if (getConnectionType() == ConnectionType.PNEUMATIC) {
                    data = new byte[]{0x2F, 0x40, 0x61, 0x03, 0x00};
                } else if (getConnectionType() == ConnectionType.ELECTRIC) {
                    data = new byte[]{0x2F, 0x40, 0x60, 0x03, 0x00};
                } else if (getConnectionType() == ConnectionType.ELECTRIC_WITH_TIMEOUT) {
                    data = new byte[]{0x2F, 0x40, 0x60, 0x03, 0x00};
                } else if (getConnectionType() == ConnectionType.PNEUMATIC_ALTERNATIVE) {
                    data = new byte[]{0x2F, 0x40, 0x61, 0x03, 0x01};
                }

                // As when opening, connectionType is read again after the preparation step, so a
                // type that changed in the meantime ends here.
                if (data == null) {
                    callback.onFailure(new CommunicationException(CommunicationException.Reason.NO_MESSAGE_DATA_RECEIVED));
                    return;
                }

                // Create request
                final Request request = new Request((byte) 18, data);

                // Send request
                connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onSuccess(final AckResponse response) {
                        // Validate response
                        if (response.isNegative() && response.getErrorCode() == 34) {
                            callback.onFailure(new ExhaustFlapException(ExhaustFlapException.Reason.EXHAUST_FLAP_CONDITIONS_NOT_CORRECT));
                            return;
                        }
                        // 111 is 0x6F, the first payload byte 0x2F plus 0x40.
                        if (response.getServiceId() != 111) {
                            callback.onFailure(new CommunicationException(CommunicationException.Reason.UNEXPECTED_SERVICE_IDENTIFIER));
                            return;
                        }

                        // Send follow-up request if needed
                        if (getReady()) {
                            Request resetRequest = new Request((byte) 19, request.getData());

                            connection.sendWithProtocol(resetRequest, new Adapter.MessageCallback() {
                                @Override
                                public void onSuccess(AckResponse response) {
                                    callback.onSuccess();
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    // The follow-up's outcome is not passed on; the caller sees
                                    // success once address 18 has accepted the command.
                                    callback.onSuccess();
                                }
                            });
                            return;
                        }

                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        callback.onFailure(exception);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Clears supported, answers false without sending anything when isSessionActive() is true, and
     * otherwise writes 0x2E 0x30 0x00 0x01 to address 63, leaving ModeSwitchTask to handle the
     * reply with this adapter and the callback.
     */
    @Override
    public void checkAsdAvailability(BooleanResultCallback callback) {
        // Reset supported flag
        supported = false;

        // Check if session is active
        if (isSessionActive()) {
            supported = false;
            callback.onSuccess(false);
            return;
        }

        // Create request
        Request request = new Request((byte) 63, new byte[]{0x2E, 0x30, 0x00, 0x01});

        // Send request
        connection.sendWithProtocol(request, new ModeSwitchTask(this, callback));
    }

    /**
     * Sends four-byte payloads ending in 0x00 with no value byte: both electric types send 0x2F
     * 0x40 0x60 0x00 and both pneumatic types send 0x2F 0x40 0x61 0x00. Unlike opening and
     * closing, the two pneumatic variants send identical bytes here.
     */
    @Override
    public void resetExhaustFlap(final CompletionCallback callback) {
        // Check if exhaust flap is available
        if (getConnectionType() == ConnectionType.NOT_AVAILABLE) {
            callback.onFailure(new ExhaustFlapException(ExhaustFlapException.Reason.EXHAUST_FLAP_NOT_AVAILABLE));
            return;
        }

        // Create preparation request
        PreparationRequest request = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(request, new Completion() {
            @Override
            public void onSuccess() {
                // Select request data by flap type
                byte[] data = null;
                // Both electric types share one condition here, while open and close test them
                // separately and still send the same bytes for each.
                if (getConnectionType() == ConnectionType.ELECTRIC || getConnectionType() == ConnectionType.ELECTRIC_WITH_TIMEOUT) {
                    data = new byte[]{0x2F, 0x40, 0x60, 0x00};
                } else if (getConnectionType() == ConnectionType.PNEUMATIC || getConnectionType() == ConnectionType.PNEUMATIC_ALTERNATIVE) {
                    data = new byte[]{0x2F, 0x40, 0x61, 0x00};
                }

                if (data == null) {
                    callback.onFailure(new CommunicationException(CommunicationException.Reason.NO_MESSAGE_DATA_RECEIVED));
                    return;
                }

                // Create request
                final Request request = new Request((byte) 18, data);

                // Send request
                connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onSuccess(final AckResponse response) {
                        // Validate response
                        if (response.isNegative() && response.getErrorCode() == 34) {
                            callback.onFailure(new ExhaustFlapException(ExhaustFlapException.Reason.EXHAUST_FLAP_CONDITIONS_NOT_CORRECT));
                            return;
                        }
                        if (response.getServiceId() != 111) {
                            callback.onFailure(new CommunicationException(CommunicationException.Reason.UNEXPECTED_SERVICE_IDENTIFIER));
                            return;
                        }

                        // Send follow-up request if needed
                        if (getReady()) {
                            // Same follow-up rule as opening and closing: it runs only when
                            // checkSlaveEngineEcu has set ready.
                            Request resetRequest = new Request((byte) 19, request.getData());

                            connection.sendWithProtocol(resetRequest, new Adapter.MessageCallback() {
                                @Override
                                public void onSuccess(AckResponse response) {
                                    callback.onSuccess();
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    callback.onSuccess();
                                }
                            });
                            return;
                        }

                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        callback.onFailure(exception);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * connectionType is reset to NOT_AVAILABLE before any check, so an active session or a diesel
     * variant reports NOT_AVAILABLE at once, and the three flap commands then fail their first
     * check until connectionType is changed again. Otherwise the electric reset payload is sent to
     * address 18 and ExhaustFlapDetectTask receives the reply with this adapter and the callback.
     */
    @Override
    public void readExhaustFlapType(final StateCallback callback) {
        Logger.debug("Determining exhaust flap type");

        // Check ECU variant
        if (getEngineEcuId() == null) {
            // A missing variant fails before the reset below, so the previous connectionType
            // survives this call.
            Logger.debug("Error determining exhaust flap type");
            callback.onFailure(new Exception("Invalid ECU variant"));
            return;
        }

        // Set default return information
        connectionType = ConnectionType.NOT_AVAILABLE;

        // Check if session is active
        if (isSessionActive()) {
            callback.onSuccess(connectionType);
            return;
        }

        // Check if engine is diesel
        if (getEngineEcuId().isDiesel()) {
            callback.onSuccess(connectionType);
            return;
        }

        // Create request
        Request request = new Request((byte) 18, new byte[]{0x2F, 0x40, 0x60, 0x00});

        // Send request
        connection.sendWithProtocol(request, new ExhaustFlapDetectTask(this, callback));
    }

    /**
     * Same lookup as readLights at address 64, but ends with the handler's run method. The item
     * parameter can be captured by the anonymous callback because it is effectively final.
     */
    @Override
    public void controlLight(LightItem item, final RequestRouter.StatusListener callback) {
        sendRequest((byte) 64, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant variant) {
                // Get ECU data
                RequestRouter ecu = RequestRouter.create(connection, variant);

                if (ecu == null) {
                    callback.onFailure();
                    return;
                }

                ecu.run(item, callback);
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure();
            }
        });
    }

    /**
     * Runs the preparation step, then readEcuInfo's address 42 and 41 identification, then start
     * on the chosen ServiceSelector with the caller's callback. A failure at either earlier stage
     * is reported as onFailure, without the exception.
     */
    @Override
    public void connect(final VoidCallback callback) {
        // Create preparation request
        PreparationRequest unlockRequest = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(unlockRequest, new Completion() {
            @Override
            public void onSuccess() {
                readEcuInfo(new EcuInfoCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        callback.onFailure();
                    }

                    @Override
                    public void onSuccess(ServiceSelector ecu) {
                        ecu.start(callback);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure();
            }
        });
    }

    /**
     * Writes 0x2E 0x40 0x09 0x00 to address 18. pauseEcu sends the same bytes with a last byte of
     * 0x01, and both require service identifier 110.
     */
    @Override
    public void disconnect(final DoneCallback callback) {
        // Create preparation request
        PreparationRequest unlockRequest = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(unlockRequest, new Completion() {
            @Override
            public void onSuccess() {
                // Create request
                Request request = new Request((byte) 18, new byte[]{0x2E, 0x40, 0x09, 0x00});

                // Send request
                connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onSuccess(AckResponse response) {
                        // Only the service identifier is compared; the negative flag is not
                        // consulted on its own.
                        if (response.getServiceId() != 110) {
                            callback.onFailure();
                            return;
                        }

                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        callback.onFailure();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure();
            }
        });
    }

    /**
     * Same chain as connect but ends with stop. Identification runs again, though sendRequest's
     * cache may answer without any bus traffic.
     */
    @Override
    public void stopEcu(final VoidCallback callback) {
        // Create preparation request
        PreparationRequest unlockRequest = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(unlockRequest, new Completion() {
            @Override
            public void onSuccess() {
                // Get ECU info
                readEcuInfo(new EcuInfoCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        callback.onFailure();
                    }

                    @Override
                    public void onSuccess(ServiceSelector ecu) {
                        // Stop via ECU interface
                        ecu.stop(callback);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure();
            }
        });
    }

    /**
     * Differs from disconnect only in the final payload byte, 0x01 instead of 0x00.
     */
    @Override
    public void pauseEcu(final DoneCallback callback) {
        // Create preparation request
        PreparationRequest unlockRequest = new PreparationRequest(1020);

        // Send request
        connection.sendAndValidate(unlockRequest, new Completion() {
            @Override
            public void onSuccess() {
                // Create request
                Request request = new Request((byte) 18, new byte[]{0x2E, 0x40, 0x09, 0x01});

                // Send request
                connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onSuccess(AckResponse response) {
                        if (response.getServiceId() != 110) {
                            callback.onFailure();
                            return;
                        }

                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        callback.onFailure();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure();
            }
        });
    }

    /**
     * The base pause state is updated first in every case; the engine reader is told only if
     * identifyEngineEcu has already created one.
     */
    @Override
    public void setPaused(Boolean paused) {
        super.setPaused(paused);
        // no engine reader when the engine ECU was not identified
        if (engineEcuInterface != null) {
            engineEcuInterface.setPaused(paused);
        }
    }

    /**
     * Reports through onError rather than onFailure when there is no engine reader; otherwise the
     * whole list is handed to the reader in one call.
     */
    @Override
    public void readSensorValues(ArrayList<SensorValue> sensorValues, ResultsCallback callback) {
        // Check if engine interface is detected
        if (engineEcuInterface == null) {
            callback.onError(new Exception("No engine ECU interface"));
            return;
        }

        // Read sensor values
        engineEcuInterface.readList(sensorValues, callback);
    }

    /**
     * Counterpart of muteAsd: only the preparation step runs here, and ResetTask is given this
     * adapter and the callback for the rest.
     */
    @Override
    public void unmuteAsd(SimpleCallback callback) {
        // Create preparation request
        PreparationRequest unlockRequest = new PreparationRequest(1020);
        connection.sendAndValidate(unlockRequest, new ResetTask(this, callback));
    }

    /**
     * Send identify engine ECU request.
     *
     * @param callback callback to use for communication success/failure checking
     */
    private void identifyEcuInterface(final EcuInfoCallback callback) {
        // Identify ECU
        sendRequest((byte) 41, new ReadCallback() {
            @Override
            public void onSuccess(EcuVariant variant) {
                // Get ECU interface
                ServiceSelector ecu = ServiceSelector.create(connection, variant);

                // Check object type
                if (ecu == null || ecu instanceof IdleModeService) {
                    // Unlike readEcuInfo, this second stage has no further fallback: a null or
                    // IdleModeService selector ends the identification.
                    callback.onFailure(new Exception("No ECU interface"));
                    return;
                }

                // Set as ECU info and return value
                setEcuInfo(ecu);
                callback.onSuccess(ecu);
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Identify the ECU and continue with opening a session.
     *
     * @param state    session state
     * @param callback callback
     */
    final void readEcuDetails(EcuStatus state, AddressCallback callback) {
        // SessionOpenTask receives the caller's state object and is called back whether address 64
        // is identified or not.
        sendRequest((byte) 64, new SessionOpenTask(this, callback, state));
    }

    /**
     * Send a request and check the service identifier of the response.
     *
     * @param callback callback
     */
    final void runRoutine(final SimpleCallback callback) {
        // Create request with an empty code
        Request request = new Request((byte) 55, new byte[]{0x31, 0x01, 0x30, 0x00, 0x00});

        // Send request
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            // Negative replies are not singled out here, unlike startCheckedRoutine, which maps
            // error code 34 to an ASD conditions failure. Both send to address 55 and differ only
            // in the last payload byte: 0x00 here, 0x01 there.
            @Override
            public void onSuccess(AckResponse response) {
                // Validate response status code.
                if (response.getServiceId() != 113) {
                    callback.onFailure(new CommunicationException(CommunicationException.Reason.UNEXPECTED_SERVICE_IDENTIFIER));
                    return;
                }

                // Return result
                callback.onSuccess();
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Restart ECU scan.
     *
     * @param type     error memory type
     * @param ecuList  ECU list
     * @param callback scan callback
     */
    private void restartEcuScan(final int type, final ArrayList<EcuDetails> ecuList, final ScanStatusListener callback) {
        // Reset increment counter
        ecuScanIndex = -1;

        // Start scan
        iterateItems(type, ecuList, callback);
    }

    /**
     * Iterate over all ECUs and read their error codes.
     *
     * @param type     error memory type
     * @param ecuList  ECU list
     * @param callback scan callback
     */
    private void iterateItems(final int type, final ArrayList<EcuDetails> ecuList, final ScanStatusListener callback) {
        // restartEcuScan sets the index to -1, so this increment makes the first ECU index 0. Each
        // read starts from the previous read's callback, so ECUs are queried strictly one after
        // another, and the call depth grows by one per ECU.
        ecuScanIndex++;

        // Check if all ECUs were read
        if (ecuScanIndex >= ecuList.size()) {
            // An empty list reports success at once, with no progress call.
            callback.onSuccess();
            return;
        }

        // Set progress
        int percentage = (int) ((ecuScanIndex / (float) ecuList.size()) * 100);
        // Progress is the share of ECUs finished before this one is read; for example with 4 ECUs
        // the calls report 0, 25, 50 and 75, and 100 is never sent because completion is signalled
        // by onSuccess.
        callback.onProgress(percentage);

        // Read data
        final EcuDetails ecu = ecuList.get(ecuScanIndex);
        // byteValue keeps only the low 8 bits of the index, so 223 becomes -33.
        readErrorMemory(ecu.getIndex().byteValue(), type, new ListCallback() {
            @Override
            public void onSuccess(ArrayList<String> data) {
                // Store the codes read, with the texts they had before
                ArrayList<ParameterEntry> entries = new ArrayList<ParameterEntry>();
                for (String code : data) {
                    ParameterEntry entry = new ParameterEntry();
                    entry.setValue(code);
                    // For each new code, the detail text of any previous entry with the same value
                    // is copied over; when several previous entries match, the last one wins. Each
                    // element is cast to ParameterEntry, so the stored entries must all be of that
                    // type. Codes that are no longer reported disappear because the whole list is
                    // replaced.
                    for (Object previous : ecu.getEntries()) {
                        if (code.equals(((ParameterEntry) previous).getValue())) {
                            entry.setDetail(((ParameterEntry) previous).getDetail());
                        }
                    }
                    entries.add(entry);
                }
                ecu.setEntries(entries);

                // Continue scanning
                iterateItems(type, ecuList, callback);
            }

            @Override
            public void onFailure(Exception exception) {
                // Continue scanning
                iterateItems(type, ecuList, callback);
            }
        });
    }

    /**
     * Send a request and check the response for ASD conditions and the service identifier.
     *
     * @param callback callback
     */
    final void startCheckedRoutine(final SimpleCallback callback) {
        // Create request with an empty code
        Request request = new Request((byte) 55, new byte[]{0x31, 0x01, 0x30, 0x00, 0x01});

        // Send request
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            // Error code 34 on a negative reply is the only code given its own ASD reason; any
            // other reply must carry service identifier 113 (0x31 plus 0x40) to count as success.
            @Override
            public void onSuccess(AckResponse response) {
                // Validate response status code.
                if (response.isNegative() && response.getErrorCode() == 34) {
                    callback.onFailure(new ASDException(ASDException.Reason.ASD_CONDITIONS_NOT_CORRECT));
                    return;
                }

                if (response.getServiceId() != 113) {
                    callback.onFailure(new CommunicationException(CommunicationException.Reason.UNEXPECTED_SERVICE_IDENTIFIER));
                    return;
                }

                // Return result
                callback.onSuccess();
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }
}
