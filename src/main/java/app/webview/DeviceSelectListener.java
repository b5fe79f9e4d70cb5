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
      public final ArrayList<BluetoothDevice> devices;
      public DeviceSelectListener(GnssBleController controller, int generation, ArrayList<BluetoothDevice> devices) {
        this.controller = controller;
        this.generation = generation;
        this.devices = devices;
      }

      @Override
      public final void onClick(DialogInterface dialogInterface, int which) {
        // A picker left over from an older scan does nothing once disconnect or a new scan has
        // moved the generation on.
        if (generation == controller.generation) {
          BluetoothDevice device = devices.get(which);
          try {
            controller.gatt = device.connectGatt(
                controller.activity,
                false,
                controller.gattCallback,
                BluetoothDevice.TRANSPORT_LE);
            // The timeout carries this same generation, so it fails the attempt only if
            // GattSetupTask has not set connected within 25 seconds.
            controller.handler.postDelayed(new BleScanTask(controller, generation, 1), 25_000L);
          } catch (Exception unused) {
            controller.fail("Cannot connect to receiver");
          }
        }
      }
}
