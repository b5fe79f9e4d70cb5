/*
 * Runs one UI action on the activity, chosen by an integer code fixed at construction: export
 * result toasts, the activation screen, copying or sending the device identifier, and re-checking
 * the license before showing web content. As a Runnable it can be posted to the UI thread or
 * wrapped in a click listener, and each run reads activity state such as keyReady and deviceId at
 * that moment.
 */
package app.webview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.zennevel.qaqc.MainActivity;

public final class ActionTask implements Runnable {

    public final MainActivity activity;
    /**
     * Codes 0 through 5 each have their own case, and any other value shows the export-saved
     * toast.
     */
    public final int action;

    public ActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        switch (action) {
            case 0:
                Toast.makeText(a, "فشل الحفظ / Export failed", Toast.LENGTH_LONG).show();
                break;
            case 1:
                a.showActivationScreen(null);
                break;
            case 2:
                // Until keyReady is set, this does nothing and shows no toast.
                if (a.keyReady) {
                    // Device key shown in groups of eight characters separated by dashes
                    ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Device ID",
                            LicenseVerifier.normalizeDeviceId(a.deviceId).replaceAll("(.{8})(?!$)", "$1-")));
                    Toast.makeText(a, "تم النسخ / Copied", Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                // The message carries the dashed key when keyReady is true and the raw deviceId
                // otherwise; for example, 16 key characters become two groups of eight, such as
                // ABCDEFGH-12345678.
                a.openExternalUrl("https://wa.me/15550100100"
                    + "?text="
                    + Uri.encode("Survey Pro QA/QC - طلب ترخيص / Activation request\n"
                        + "Device ID: "
                        + (a.keyReady
                            ? LicenseVerifier.normalizeDeviceId(a.deviceId).replaceAll("(.{8})(?!$)", "$1-")
                            : a.deviceId)));
                break;
            case 4:
                a.openExternalUrl("mailto:support@mail.example"
                    + "?subject=" + Uri.encode("Survey Pro activation")
                    + "&body=" + Uri.encode("Device ID: " + (a.keyReady
                        ? LicenseVerifier.normalizeDeviceId(a.deviceId).replaceAll("(.{8})(?!$)", "$1-")
                        : a.deviceId)));
                break;
            case 5:
                // introSeen is recorded only after a valid check, so a failed check returns to
                // activation and leaves the flag untouched.
                if (a.checkLicense().valid) {
                    a.prefs.edit().putBoolean("introSeen", true).apply();
                    a.showWebView();
                } else {
                    a.showActivationScreen(null);
                }
                break;
            default:
                Toast.makeText(a, "تم حفظ الملف / Export saved", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
