/*
 * First step of a three-part service item scan. It merges a batch into the shared results list,
 * reports 33 percent, then reads service items with 0x29 through ListFetchCallback. Each step
 * appends with addAll, so duplicate items are kept.
 */
package ecu;

import java.util.ArrayList;

class ListLoadTask implements BaseEcu.ServiceItemsCallback {
    final BmwEcuAdapter ecu;
    final ArrayList<ServiceItem> results;
    final BaseEcu.ScanStepListener progress;

    ListLoadTask(BmwEcuAdapter bmwEcu, ArrayList<ServiceItem> idSet, BaseEcu.ScanStepListener scanListener) {
        this.ecu = bmwEcu;
        this.results = idSet;
        this.progress = scanListener;
    }

    @Override
    public void onSuccess(ArrayList<ServiceItem> values) {
        // If the adapter is locked, the scan stops silently: no further reads and no progress or
        // result calls.
        if (ecu.getLocked()) {
            return;
        }

        // Merge list results.
        results.addAll(values);

        // Update progress.
        progress.onProgress(33);

        ecu.readServiceItems((byte) 0x29, new ListFetchCallback(this));
    }
}
