/*
 * Lets page JavaScript stream a file export as base64 chunks into a cache temp file, and passes
 * Bluetooth and license calls to the UI thread. Exports must run beginExport, then exportChunk any
 * number of times, then finishExport or cancelExport. State lives in activity fields, with
 * pendingLength serving as the running byte count, and the export methods synchronize on this
 * bridge.
 */
package app.webview;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.zennevel.qaqc.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ExportBridge {

    public final MainActivity activity;

    public ExportBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public synchronized boolean beginExport(String name, String mimeType) {
        // Refuses while the web view is inactive or another export is staged, so only one export
        // exists at a time.
        if (!activity.webActive || activity.pendingFile != null) return false;
        try {
            // Separators, reserved and control characters become underscores, so a/b:c becomes
            // a_b_c; names are cut to 150 characters, and an empty result becomes survey-export.
            activity.pendingName = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
            if (activity.pendingName.length() > 150) {
                activity.pendingName = activity.pendingName.substring(0, 150);
            }
            if (activity.pendingName.isEmpty()) activity.pendingName = "survey-export";
            activity.pendingType = mimeType == null || mimeType.isEmpty()
                ? "application/octet-stream" : mimeType.split(";")[0];
            activity.pendingFile = File.createTempFile("export-", ".tmp", activity.getCacheDir());
            activity.pendingStream = new FileOutputStream(activity.pendingFile);
            activity.pendingLength = 0L;
            return true;
        } catch (Exception e) {
            activity.discardPendingFile();
            return false;
        }
    }

    @JavascriptInterface
    public synchronized void finishExport() {
        if (activity.pendingStream == null) return;
        try {
            activity.pendingStream.close();
            activity.pendingStream = null;
            // The picker is opened only after the stream closes cleanly, so the staged file is
            // complete before it is copied out.
            activity.runOnUiThread(new ExportTask(this, 1));
        } catch (Exception e) {
            activity.discardPendingFile();
        }
    }

    @JavascriptInterface
    public synchronized void cancelExport() {
        activity.discardPendingFile();
    }

    @JavascriptInterface
    public synchronized boolean exportChunk(String encoded) {
        try {
            // Oversized input is refused without discarding the export, while any exception,
            // including bad base64, a null argument or exceeding the cap, discards it.
            if (activity.pendingStream == null || encoded.length() > 100_000) return false;
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            activity.pendingLength += bytes.length;
            // Total export size is capped at 64 MiB
            if (activity.pendingLength > 64 * 1024 * 1024) throw new IOException();
            activity.pendingStream.write(bytes);
            return true;
        } catch (Exception e) {
            activity.discardPendingFile();
            return false;
        }
    }

    @JavascriptInterface
    public void bleStart(String serviceUuidText, String characteristicUuidText) {
        activity.runOnUiThread(new BleDispatch(this, serviceUuidText, characteristicUuidText, 2));
    }

    @JavascriptInterface
    public void bleStop() {
        activity.runOnUiThread(new ExportTask(this, 2));
    }

    @JavascriptInterface
    public void license() {
        activity.runOnUiThread(new ExportTask(this, 0));
    }
}
