/*
 * Works out which sensors an ECU supports, probing only those without a cached answer and keeping
 * the answers in a serialized map under the app cache directory. scan splits the items into cached
 * and pending lists, sends a preparation request, then calls scanNext, which probes pending
 * sensors one at a time through the ProbeCallback, ReadCallback and WriteCallback chain. Each
 * stage calls scanNext again, so index advances strictly in sequence, and onSuccess fires once
 * index passes the last pending sensor. The package-private fields are read and written directly
 * by those callbacks. Setting cancelled stops the chain silently.
 */
package app.diagnostics;

import adapter.Adapter;
import protocol.Request;
import command.Completion;
import command.PreparationRequest;
import ecu.SensorValue;
import io.raldelor.bimmerlink.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ScanCache {

    /**
     * Rebuilt on every scan, it collects sensors cached as supported plus those that WriteCallback
     * confirms during the run.
     */
    ArrayList supported = new ArrayList();
    Adapter connection;
    Boolean cancelled = false;

    private String cacheName;
    private ArrayList items;
    private ArrayList pending = new ArrayList();
    private Map cache = new HashMap();
    /**
     * Position in the pending list. scan sets it to -1, so the first scanNext probes entry 0.
     */
    private int index;

    public ScanCache(String cacheName, Adapter connection, ArrayList items) {
        this.cacheName = cacheName;
        this.connection = connection;
        this.items = items;

        // loadCache returns null when the file is missing or unreadable, so the scan then starts
        // from an empty map.
        this.cache = loadCache();
        if (this.cache == null) {
            this.cache = new HashMap();
        }
    }

    final void putEntry(String identifier, boolean status) {
        this.cache.put(identifier, status);
    }

    private File cacheFile() {
        File cacheDirectory = App.getInstance().getApplicationContext().getCacheDir();
        return new File(cacheDirectory, String.format( "%s.cache", this.cacheName));
    }

    /**
     * Searches all entries linearly and compares the sensor's descriptor identifier with each key.
     * A null result means the sensor has never been probed.
     */
    private Map.Entry findEntry(SensorValue value) {
        Set set = this.cache.entrySet();
        Iterator iterator = set.iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String identifier = (String)entry.getKey();

            if (value.getDescriptor().getIdentifier().equals(identifier)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Every read error is swallowed and yields null. A successful read is cast to Map without
     * checking its entries.
     */
    private Map loadCache() {

        File file = cacheFile();
        Map object = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            object = (Map)ois.readObject();
        } catch (FileNotFoundException f) {
            // Do nothing
        } catch (StreamCorruptedException s) {
            // Do nothing
        } catch (IOException i) {
            // Do nothing
        } catch (ClassNotFoundException c) {
            // Do nothing
        } catch (Exception e) {
            // Do nothing
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException ex) {
                // Do nothing
            }
        }

        return object;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public void scan(final ScanListener listener) {
        this.pending = new ArrayList();
        this.supported = new ArrayList();

        for (Object object : this.items) {
            SensorValue value = (SensorValue)object;
            Map.Entry entry = findEntry(value);

            if (entry == null) {
                this.pending.add(value);
                continue;
            }

            // A cached false leaves the sensor out of both lists, so it is neither reported nor
            // probed again.
            if ((boolean)entry.getValue()) {
                this.supported.add(value);
            }
        }

        // When every item is cached, success is reported at once and nothing is sent to the
        // adapter.
        if (this.pending.size() == 0) {
            listener.onSuccess(this.supported);
            return;
        }

        index = -1;
        // Reset only when probing is needed. A cancel made before a scan that has pending items is
        // therefore discarded.
        this.cancelled = false;

        PreparationRequest preparation = new PreparationRequest(200);

        connection.sendAndValidate(preparation, new Completion() {
            @Override
            public void onFailure(Exception exception) {
                if (cancelled) {
                    return;
                }

                listener.onFailure(exception);
            }

            @Override
            public void onSuccess() {
                if (cancelled) {
                    return;
                }

                scanNext(listener);
            }
        });
    }

    final void scanNext(ScanListener listener) {

        index++;

        // Termination point of the chain. With three pending sensors, the fourth call (index 3)
        // reports supported.
        if (index >= this.pending.size()) {
            listener.onSuccess(this.supported);
            return;
        }

        SensorValue sensor = (SensorValue)this.pending.get(index);

        // Prepare test request for sensor
        Request request = new Request((byte)0x12, new byte[] {0x2C, (byte) 0xF0, 0x04});

        // Send message
        connection.sendWithProtocol(request, new ProbeCallback(this, listener, sensor));
    }

    /**
     * Returns false without writing when the map is empty. Otherwise it replaces the whole file
     * with the current map.
     */
    final Boolean saveCache() {
        if (this.cache == null || this.cache.size() == 0) {
            return false;
        }

        File file = cacheFile();
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this.cache);
        } catch (IOException e) {
            return false;
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (oos != null) {
                    oos.flush();
                    oos.close();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        return true;
    }

    public interface ScanListener {
        void onSuccess(ArrayList supported);
        void onFailure(Exception exception);
    }
}
