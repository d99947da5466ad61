/*
 * Final stage: appends the last entries, reports 100 and ends the scan, calling onComplete when
 * all four reads returned nothing and onResults with the gathered list otherwise.
 */
package ecu;

import java.util.ArrayList;

 class ScanStage4 implements BaseEcu.ServiceItemsCallback {
     final ScanStage3 parent;

     ScanStage4(ScanStage3 parent) {
         this.parent = parent;
     }

     @Override
     public void onSuccess(ArrayList entries) {
         if (this.parent.parent.parent.session.getLocked()) {
             return;
         }

         this.parent.parent.parent.results.addAll(entries);
         this.parent.parent.parent.sink.onProgress(100);
         // Checks the combined list, so a single non-empty read is enough to take the results
         // path.
         if (this.parent.parent.parent.results.size() == 0) {
             this.parent.parent.parent.sink.onComplete();
         } else {
             ScanStage1 stage1 = this.parent.parent.parent;
             stage1.sink.onResults(stage1.results);
         }
     }
 }
