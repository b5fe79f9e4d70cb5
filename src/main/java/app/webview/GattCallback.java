/*
 * Bridges Android's GATT callbacks, which arrive off the main thread, by wrapping each one in a
 * task. State changes go to ConnectionStateTask, discovery results and descriptor writes to
 * GattSetupTask, and notification data to CharacteristicChangedTask.
 */
package app.webview;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

public final class GattCallback extends BluetoothGattCallback {
      public final GnssBleController controller;
      public GattCallback(GnssBleController controller) {
        this.controller = controller;
      }

      @Override
      public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // From API 33 the three-argument overload delivers the data, so this older form posts
        // nothing there; on older releases it is the only form called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          byte[] value = characteristic.getValue();
          // The clone keeps the posted bytes fixed even if the characteristic's value changes
          // before the task runs; a null value posts nothing.
          byte[] copy = value == null ? null : value.clone();
          if (copy != null) {
            controller.handler.post(new CharacteristicChangedTask(this, gatt, characteristic, copy));
          }
        }
      }

      // The value is copied before it is handed to the main thread.
      @Override
      public final void onCharacteristicChanged(
          BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic,
          byte[] value) {
        controller.handler.post(new CharacteristicChangedTask(this, gatt, characteristic, value.clone()));
      }
  @Override public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        controller.handler.post(new ConnectionStateTask(this, gatt, status, newState));
      }

      // All GATT callbacks are posted to the main looper before they touch
      // connection state or the WebView.
      @Override
      public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        controller.handler.post(new GattSetupTask(this, gatt, status, 0));
      }
      @Override
      public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        controller.handler.post(new GattSetupTask(this, gatt, status, 1));
      }
}
