/*
 * Second step of the service item scan. It appends items to the list owned by ListLoadTask,
 * reports 66 percent and reads service items with 0x60 through PagedListResultHandler.
 */
package ecu;

import java.util.ArrayList;

class ListFetchCallback implements BaseEcu.ServiceItemsCallback {
    final ListLoadTask parent;

    ListFetchCallback(ListLoadTask loadTask) {
        parent = loadTask;
    }

    @Override
    public void onSuccess(ArrayList<ServiceItem> values) {
        // A locked adapter stops the scan silently, with no further reads or progress calls.
        if (parent.ecu.getLocked()) {
            return;
        }

        // Merge list results.
        parent.results.addAll(values);

        // Update progress.
        parent.progress.onProgress(66);

        parent.ecu.readServiceItems((byte) 0x60, new PagedListResultHandler(this));
    }
}
