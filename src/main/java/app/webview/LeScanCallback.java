/*
 * Receives scan events off the main thread and forwards each one to the controller's main handler,
 * so scanResults and the scanning flag are changed only there.
 */
package app.webview;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

public final class LeScanCallback extends ScanCallback {
      public final GnssBleController controller;
      public LeScanCallback(GnssBleController controller) {
        this.controller = controller;
      }

      @Override
      public final void onScanFailed(int errorCode) {
        // The error code travels in the generation slot of the failure task.
        controller.handler.post(new BleScanTask(this, errorCode, 2));
      }
      @Override
      public final void onScanResult(int callbackType, ScanResult result) {
        controller.handler.post(new ScanResultTask(this, result, 0));
      }
}
