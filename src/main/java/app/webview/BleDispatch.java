/*
 * Runs one job chosen by kind, casting its loosely typed arguments differently in each branch. The
 * page-callback branch is what GnssBleController.notifyWeb posts to the WebView. The copy branch
 * reports back through ActionTask. The connect branch prepares the controller and calls
 * startScan, which leads on to LeScanCallback, BleScanTask and the GATT tasks.
 */
package app.webview;

import android.Manifest;
import android.net.Uri;
import android.os.Build;

import com.zennevel.qaqc.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

// Kind 0 calls a window.SurveyBLE callback in the page, kind 1 copies an
// exported file to the chosen Uri, any other kind starts a BLE connection.
public final class BleDispatch implements Runnable {
      public final int kind;
      public final Object target;
      public final Object firstArg;
      public final Comparable secondArg;
      public BleDispatch(Object target, Object firstArg, Comparable secondArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
      }
      @Override public final void run() {

      switch (kind) {
        case 1: {
          File file = (File) firstArg;
          Uri uri = (Uri) secondArg;
          MainActivity mainActivity = (MainActivity) target;
          try {
            try {
              InputStream inputStream = new FileInputStream(file);
              try {
                OutputStream outputStream = mainActivity.getContentResolver().openOutputStream(uri);
                // A null stream from the resolver becomes an IOException, so it takes the same
                // failure path as a read or write error.
                if (outputStream != null) {
                  try {
                    // The copy uses 64 KiB chunks until read returns -1; a 100 KiB file is written
                    // as one full chunk and then one of 36 KiB.
                    byte[] buffer = new byte[65536];
                    while (true) {
                      int read = inputStream.read(buffer);
                      if (read < 0) {
                        break;
                      }
                      outputStream.write(buffer, 0, read);
                    }
                    outputStream.close();
                    mainActivity.runOnUiThread(new ActionTask(mainActivity, 6));
                    return;
                  } catch (Throwable th) {
                    outputStream.close();
                    throw th;
                  }
                }
                throw new IOException();
              } finally {
                inputStream.close();
              }
            } catch (Exception unused) {
              // Any exception, including failing to open the source file, posts ActionTask
              // kind 0.
              mainActivity.runOnUiThread(new ActionTask(mainActivity, 0));
            }
          } finally {
            // The pending file is discarded on both the success and the failure path.
            mainActivity.discardPendingFile();
          }
        }
          return;
        case 0: {
          GnssBleController controller = (GnssBleController) target;
          // The && guard skips the call when the page has not defined window.SurveyBLE.
          // JSONObject.quote makes the message an escaped string literal: event error with message
          // Cancelled gives window.SurveyBLE && window.SurveyBLE.error("Cancelled").
          String script = "window.SurveyBLE && window.SurveyBLE." + firstArg + "(" + JSONObject.quote((String) secondArg) + ")";
          controller.webView.evaluateJavascript(script, null);
          return;
        }
        default: {
          ExportBridge bridge = (ExportBridge) target;
          String serviceUuidText = (String) firstArg;
          String characteristicUuidText = (String) secondArg;
          // The connection request is ignored unless the web UI is active and the license check
          // passes.
          if (bridge.activity.webActive && bridge.activity.checkLicense().valid) {
            GnssBleController controller = bridge.activity.bluetoothBridge;
            // Closing any earlier scan or connection first also bumps the generation, so that
            // attempt's pending timers and picker no longer take effect.
            controller.disconnect(false);
            try {
              controller.serviceUuid = UUID.fromString(serviceUuidText);
              controller.characteristicUuid = UUID.fromString(characteristicUuidText);
            } catch (Exception unused) {
              controller.notifyWeb("error", "Invalid BLE UUID");
              return;
            }
            if (!controller.hasPermissions()) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // When permissions are missing, the method asks for them with request code 104 and
                // returns without scanning. API 31 and later needs the scan and connect
                // permissions; older releases need fine location.
                controller.activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, MainActivity.REQUEST_BLUETOOTH_PERMISSION);
                return;
              } else {
                controller.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.REQUEST_BLUETOOTH_PERMISSION);
                return;
              }
            }
            controller.startScan();
          }
          return;
        }
      }
    }
}
