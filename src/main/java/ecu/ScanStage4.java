package ecu;

import java.util.ArrayList;

 class ScanStage4 implements ErrorCodes.ResultListener {
     final ScanStage3 parent;

     ScanStage4(ScanStage3 parent) {
         this.parent = parent;
     }

     @Override
     public void onLoaded(ArrayList entries) {
         if (this.parent.parent.parent.session.getLocked()) {
             return;
         }

         this.parent.parent.parent.results.addAll(entries);
         this.parent.parent.parent.sink.setProgress(10);
         if (this.parent.parent.parent.results.size() == 0) {
             this.parent.parent.parent.sink.finish();
         } else {
             ScanStage1 parent2 = this.parent.parent.parent;
             parent2.sink.deliver(parent2.results);
         }
     }
 }
