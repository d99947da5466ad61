/*
 * Final step of the three-part service item scan. It merges the last batch, reports 100 percent
 * and hands over the whole combined list.
 */
package ecu;

import java.util.ArrayList;

class PagedListResultHandler implements BaseEcu.ServiceItemsCallback {
    final ListFetchCallback parent;

    PagedListResultHandler(ListFetchCallback fetchCallback) {
        parent = fetchCallback;
    }

    @Override
    public void onSuccess(ArrayList<ServiceItem> values) {
        if (parent.parent.ecu.getLocked()) {
            return;
        }

        // Merge list results.
        parent.parent.results.addAll(values);

        // Update progress.
        parent.parent.progress.onProgress(100);

        // Return the results or end scan
        if (parent.parent.results.size() != 0) {
            // An empty combined list ends the scan with onComplete instead of onResults.
            parent.parent.progress.onResults(parent.parent.results);
        } else {
            parent.parent.progress.onComplete();
        }
    }
}
