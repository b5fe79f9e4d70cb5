/*
 * Carries out the two setup steps that follow a connection, on the main thread. After service
 * discovery it looks up the configured service and characteristic, enables notifications locally
 * and writes the CCCD. When that write completes, it marks the controller connected and reports
 * the device name. Both steps ignore callbacks from a client that is no longer current, and every
 * failure goes through fail(), which disconnects first.
 */
package app.webview;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

// Kind 0 handles the descriptor write, any other kind the service discovery.
public final class GattSetupTask implements Runnable {
      public final int kind;
      public final GattCallback callback;
      public final BluetoothGatt gatt;
      public final int status;
      public GattSetupTask(GattCallback callback, BluetoothGatt gatt, int status, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
      }

      @Override
      public final void run() {

      if (kind != 0) {
        GnssBleController controller = callback.controller;
        if (gatt == controller.gatt) {
          try {
            if (status != BluetoothGatt.GATT_SUCCESS) {
              throw new Exception();
            }
            BluetoothGattService service = gatt.getService(controller.serviceUuid);
            // A missing service and a missing characteristic both leave characteristic null, which
            // leads to the failure branch.
            controller.characteristic = service == null ? null : service.getCharacteristic(controller.characteristicUuid);
            if (controller.characteristic == null) {
              throw new Exception();
            }
            int properties = controller.characteristic.getProperties();
            // Requires notify or indicate.
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0 || !gatt.setCharacteristicNotification(controller.characteristic, true)) {
              throw new Exception();
            }
            BluetoothGattDescriptor descriptor = controller.characteristic.getDescriptor(controller.descriptorUuid);
            if (descriptor == null) {
              throw new Exception();
            }
            // Notification wins when both bits are set; indications are used only without it.
            descriptor.setValue(
                (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
              throw new Exception();
            }
          } catch (Exception unused) {
            controller.fail("Service, characteristic or notifications unavailable");
          }
        }
      } else {
        GnssBleController controller = callback.controller;
        if (gatt == controller.gatt) {
          if (status != BluetoothGatt.GATT_SUCCESS) {
            controller.fail("Cannot enable notifications");
            return;
          }
          // This is the only place connected becomes true, so both the 25-second timeout and
          // incoming data wait for the subscription to succeed.
          controller.connected = true;
          String name = null;
          try {
            name = gatt.getDevice().getName();
          } catch (Exception unused) {
          }
          controller.notifyWeb("connected", name != null ? name : "BLE GNSS");
        }
      }
    }
}
