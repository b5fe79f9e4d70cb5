/*
 * Forwards one notification payload to the page as a data event, on the main thread.
 */
package app.webview;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Base64;

// Incoming notification data; Base64 keeps the raw bytes unchanged across the
// JavaScript bridge.
public final class CharacteristicChangedTask implements Runnable {
      public final GattCallback callback;
      public final BluetoothGatt gatt;
      public final BluetoothGattCharacteristic characteristic;
      public final byte[] value;
      public CharacteristicChangedTask(GattCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        this.callback = callback;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.value = value;
      }

      @Override
      public final void run() {
        GnssBleController controller = callback.controller;
        // Data is dropped unless it comes from the current client and characteristic after
        // GattSetupTask has marked the link connected.
        if (gatt == controller.gatt && controller.connected && characteristic == controller.characteristic) {
          // NO_WRAP keeps the text on a single line; the bytes 0x24 0x47 become JEc=.
          controller.notifyWeb("data", Base64.encodeToString(value, Base64.NO_WRAP));
        }
      }
}
