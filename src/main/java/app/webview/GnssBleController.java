/*
 * Holds the BLE state for one WebView and drives the connection flow. startScan collects devices
 * for 6 seconds, BleScanTask shows a picker, DeviceSelectListener opens GATT, and the tasks posted
 * by GattCallback finish setup and pass data to the page through notifyWeb. startScan and
 * disconnect both bump the generation counter, which lets delayed tasks and dialogs detect that
 * they are stale. disconnect and fail are the shared teardown paths.
 */
package app.webview;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.zennevel.qaqc.MainActivity;

import java.util.LinkedHashMap;
import java.util.UUID;

public final class GnssBleController {
  public final MainActivity activity;
  public final WebView webView;
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Keyed by device address, so repeated results for one device keep a single entry in first-seen
   * order.
   */
  public final LinkedHashMap<String, BluetoothDevice> scanResults = new LinkedHashMap<>();

  public BluetoothAdapter adapter;
  public BluetoothLeScanner scanner;
  public BluetoothGatt gatt;
  public BluetoothGattCharacteristic characteristic;
  public UUID serviceUuid;
  public UUID characteristicUuid;
  public boolean scanning;
  public boolean connected;

  // Generation counters prevent stale scan/connection work from disconnecting
  // or updating a newer connection after the user has made another choice.
  public int generation;

  // CCCD (Client Characteristic Configuration Descriptor) used by Android to
  // subscribe to asynchronous GATT notifications. This is a platform constant,
  // not a receiver-specific service or characteristic UUID.
  public final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public GnssBleController(MainActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  public final LeScanCallback scanCallback = new LeScanCallback(this);

  public final GattCallback gattCallback = new GattCallback(this);

  public final void disconnect(boolean notifyPage) {
    // Bumping first invalidates the scan-end task, the picker and the connection timeout before
    // any state is cleared.
    generation++;
    stopScan();

    BluetoothGatt old = gatt;
    // Fields are cleared before the old client is closed, so its late callbacks fail the gatt ==
    // controller.gatt checks.
    gatt = null;
    characteristic = null;
    connected = false;
    if (old != null) {
      // close() releases the Android GATT client resources.
      try {
        old.disconnect();
        old.close();
      } catch (Exception error) {}
    }
    if (notifyPage) notifyWeb("lost", "Disconnected");
  }

  public final void fail(String message) {
    // State is reset before the error is queued to the page.
    disconnect(false);
    notifyWeb("error", message);
  }

  public final void notifyWeb(String event, String message) {
    // Posting through the WebView keeps evaluateJavascript on its UI thread, whatever thread calls
    // this method.
    webView.post(new BleDispatch(this, event, message, 0));
  }

  public final boolean hasPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
          && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
    return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public final void startScan() {
    try {
      adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
      // Each failure here throws with a message that becomes the page's error text, for example
      // "Enable Bluetooth first" when the adapter is off; a null message becomes "null".
      if (adapter == null || !adapter.isEnabled()) throw new Exception("Enable Bluetooth first");
      scanner = adapter.getBluetoothLeScanner();
      if (scanner == null) throw new Exception("BLE unavailable");

      scanResults.clear();
      scanning = true;
      int myGeneration = ++generation;
      scanner.startScan(scanCallback);
      // The 6-second end task carries this scan's generation, so a disconnect or newer scan in the
      // meantime cancels its effect.
      handler.postDelayed(new BleScanTask(this, myGeneration, 0), 6_000L);
    } catch (Exception error) {
      scanning = false;
      notifyWeb("error", String.valueOf(error.getMessage()));
    }
  }

  public final void stopScan() {
    // When no scan is running, this call only clears the flag.
    if (scanning && scanner != null) {
      try {
        scanner.stopScan(scanCallback);
      } catch (Exception ignored) {
      }
    }
    scanning = false;
  }
}
