/*
 * Applies a GATT connection-state change on the main thread: a new connection moves on to service
 * discovery, and a dropped one is torn down.
 */
package app.webview;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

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
        if (status != BluetoothGatt.GATT_SUCCESS) {
          controller.fail("GATT error " + status);
        } else {
          if (newState == BluetoothProfile.STATE_CONNECTED) {
            try {
              if (!gatt.discoverServices()) {
                controller.fail("Service discovery failed");
              }
            } catch (Exception unused) {
              controller.fail("Service discovery failed");
            }
          } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The flag is read before disconnect clears it. A drop after notifications were
            // enabled is therefore reported as lost, and an earlier drop as an error.
            boolean wasConnected = controller.connected;
            controller.disconnect(false);
            controller.notifyWeb(wasConnected ? "lost" : "error", "Disconnected");
          }
        }
      }
    }
}
