/*
 * Every task is posted to the controller's main-looper handler and works on GnssBleController's
 * shared state. The scan-end and timeout branches compare their stored generation with the
 * controller's current one, so a later disconnect or new scan makes them do nothing. The failure
 * branch is posted by LeScanCallback and reaches the controller through that callback.
 */
package app.webview;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

// Main-thread BLE task. Kind 0 ends the scan and offers the found devices,
// kind 1 is the connection timeout, kind 2 reports a failed scan.
//
// Results reach the page through window.SurveyBLE.connected / data / lost / error.
public final class BleScanTask implements Runnable {
      public final int kind;
      public final Object target;
      /**
       * In the failure branch this slot holds the scan error code from onScanFailed, not a
       * generation number.
       */
      public final int generation;
      public BleScanTask(Object target, int generation, int kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
      }

      @Override
      public final void run() {
      switch (kind) {
        default: {
          LeScanCallback leScanCallback = (LeScanCallback) target;
          GnssBleController controller = leScanCallback.controller;
          // A failure is reported only while a scan is still marked active, so one that arrives
          // after the scan has ended or after a disconnect produces no message.
          if (controller.scanning) {
            controller.stopScan();
            controller.notifyWeb("error", "BLE scan error " + generation);
          }
          return;
        }
        case 1: {
          GnssBleController controller = (GnssBleController) target;
          // Give the specific connection a bounded amount of time to
          // discover services and enable notifications.
          if (generation == controller.generation && !controller.connected) {
            controller.fail("BLE connection timeout");
          }
          return;
        }
        case 0: {
          GnssBleController controller = (GnssBleController) target;
          // A mismatch means disconnect() or another startScan() ran after this scan began, so its
          // results are stale.
          if (generation == controller.generation) {
            controller.stopScan();
            if (controller.scanResults.isEmpty()) {
              controller.notifyWeb("error", "No BLE device found");
              return;
            }
            // The map keeps first-seen order with one entry per address. This list is also handed
            // to DeviceSelectListener, so the tapped row index picks the same device that was
            // shown on that row.
            ArrayList<BluetoothDevice> deviceList = new ArrayList<>(controller.scanResults.values());
            String[] labels = new String[deviceList.size()];
            for (int i = 0; i < deviceList.size(); i++) {
              BluetoothDevice device = deviceList.get(i);
              String name = null;
              // A getName call that throws is handled like an unnamed device, so the label is "BLE
              // • " followed by the address.
              try {
                name = device.getName();
              } catch (Exception unused) {
              }
              labels[i] = (name == null ? "BLE" : name) + " • " + device.getAddress();
            }
            new AlertDialog.Builder(controller.activity)
                .setTitle("اختر مستقبل GNSS / Select receiver")
                .setItems(labels, new DeviceSelectListener(controller, generation, deviceList))
                .setNegativeButton("Cancel", new DialogClickListener(controller, 0))
                .setOnCancelListener(new CancelListener(controller))
                .show();
          }
          return;
        }
      }
    }
}
