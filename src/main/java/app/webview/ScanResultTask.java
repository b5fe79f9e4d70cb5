/*
 * Runs on the main looper with an owner and payload whose types depend on kind. The scan branch
 * fills GnssBleController.scanResults, which BleScanTask later turns into the picker. The
 * activation branch verifies the typed code with LicenseVerifier using the activity's key and
 * device ID, saves it, and reports the outcome through showActivationScreen.
 */
package app.webview;

import android.bluetooth.le.ScanResult;
import android.widget.EditText;

import com.zennevel.qaqc.MainActivity;

// Kind 0 records a scan result; any other kind activates the typed license code.
public final class ScanResultTask implements Runnable {
      public final int kind;
      public final Object owner;
      public final Object payload;
      public ScanResultTask(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
      }

      @Override
      public final void run() {
      switch (kind) {
        default: {
          EditText editText = (EditText) payload;
          int i2 = MainActivity.defaultFlags;
          MainActivity mainActivity = (MainActivity) owner;
          try {
            if (!mainActivity.keyReady) {
              throw new Exception();
            }
            String strReplaceAll = editText.getText().toString().replaceAll("\\s", "");
            License license = LicenseVerifier.verifyLicense(mainActivity.publicKey, strReplaceAll, mainActivity.deviceId);
            // Validity is judged at the later of trustedTimeMillis() and the stored "last" value
            // (0 when absent), not at the device clock.
            if (!license.isValidAt(Math.max(mainActivity.trustedTimeMillis(), mainActivity.prefs.getLong("last", 0L)))) {
              throw new Exception();
            }
            String str;
            long now = System.currentTimeMillis();
            // Only expiring licenses get this clock check. With last = 1,000,000 ms and now =
            // 870,000, now is below 880,000, so the clock message is shown and nothing is saved. A
            // missing "last" defaults to now and never triggers the check.
            if (license.expires != 0
                && (now < mainActivity.prefs.getLong("last", now) - 120000
                    || now < mainActivity.trustedTimeMillis() - 120000)) {
              str = "صحح تاريخ الجهاز أولًا / Correct the device clock first";
            } else {
              // commit() makes activation durable before showing success.
              if (!mainActivity.prefs.edit().putString("token", strReplaceAll).putBoolean("introSeen", true).commit()) {
                throw new Exception();
              }
              str = "تم تفعيل الترخيص / License activated";
            }
            mainActivity.showActivationScreen(str);
          } catch (Exception unused) {
            mainActivity.showActivationScreen("رمز غير صالح أو منتهي أو خاص بجهاز آخر. / Invalid, expired, or wrong-device license.");
          }
          return;
        }
        case 0: {
          LeScanCallback leScanCallback = (LeScanCallback) owner;
          GnssBleController controller = leScanCallback.controller;
          // Results that arrive after stopScan are dropped. A repeated address replaces the stored
          // device but keeps its first position in the map.
          if (controller.scanning) {
            ScanResult scanResult = (ScanResult) payload;
            if (scanResult.getDevice() != null) {
              try {
                controller.scanResults.put(scanResult.getDevice().getAddress(), scanResult.getDevice());
              } catch (Exception unused) {
              }
            }
          }
          return;
        }
      }
    }
}
