/*
 * Applies a GATT connection-state change on the main thread: a new connection moves on to service
 * discovery, and a dropped one is torn down.
 */
package app.webview;

import android.bluetooth.BluetoothGatt;

public final class ConnectionStateTask implements Runnable {
      public final GattCallback callback;
      public final BluetoothGatt gatt;
      public final int status;
      public final int newState;
      public ConnectionStateTask(GattCallback callback, BluetoothGatt gatt, int status, int newState) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
      }


      @Override
      public final void run() {
      GnssBleController controller = callback.controller;
      // Events from a client that disconnect() has already replaced or cleared are ignored.
      if (gatt == controller.gatt) {
        int i = status;
        if (i != 0) {
          controller.fail("GATT error " + i);
        } else {
          int i2 = newState;
          // 2 and 0 are the platform's connected and disconnected states.
          if (i2 == 2) {
            try {
              if (!gatt.discoverServices()) {
                controller.fail("Service discovery failed");
              }
            } catch (Exception unused) {
              controller.fail("Service discovery failed");
            }
          } else if (i2 == 0) {
            // The flag is read before disconnect clears it. A drop after notifications were
            // enabled is therefore reported as lost, and an earlier drop as an error.
            boolean z = controller.connected;
            controller.disconnect(false);
            controller.notifyWeb(z ? "lost" : "error", "Disconnected");
          }
        }
      }
    }
}
