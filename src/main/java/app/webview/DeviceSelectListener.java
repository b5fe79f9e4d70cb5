/*
 * Handles a tap in the receiver picker built by BleScanTask: it opens a GATT connection to the
 * chosen device and arms the connection timeout.
 */
package app.webview;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import java.util.ArrayList;

public final class DeviceSelectListener implements DialogInterface.OnClickListener {
      public final GnssBleController controller;
      public final int generation;
      public final ArrayList devices;
      public DeviceSelectListener(GnssBleController controller, int generation, ArrayList devices) {
        this.controller = controller;
        this.generation = generation;
        this.devices = devices;
      }

      @Override
      public final void onClick(DialogInterface dialogInterface, int i) {
        GnssBleController controller = this.controller;
        int i2 = generation;
        // A picker left over from an older scan does nothing once disconnect or a new scan has
        // moved the generation on.
        if (i2 == controller.generation) {
          BluetoothDevice bluetoothDevice = (BluetoothDevice) devices.get(i);
          try {
            controller.gatt = bluetoothDevice.connectGatt(
                controller.activity,
                false,
                controller.gattCallback,
                BluetoothDevice.TRANSPORT_LE);
            // The timeout carries this same generation, so it fails the attempt only if
            // GattSetupTask has not set connected within 25 seconds.
            controller.handler.postDelayed(new BleScanTask(controller, i2, 1), 25_000L);
          } catch (Exception unused) {
            controller.fail("Cannot connect to receiver");
          }
        }
      }
}
