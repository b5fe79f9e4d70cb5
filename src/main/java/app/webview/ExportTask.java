/*
 * Runs UI-thread steps for the export bridge, chosen by step: 0 shows activation, 1 opens the
 * system create-document picker for the file staged by beginExport, and any other value
 * disconnects the Bluetooth bridge.
 */
package app.webview;

import android.content.Intent;
import android.widget.Toast;

import com.zennevel.qaqc.MainActivity;

public final class ExportTask implements Runnable {

    public final ExportBridge bridge;
    public final int step;

    public ExportTask(ExportBridge bridge, int step) {
        this.step = step;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        switch (step) {
            case 0:
                bridge.activity.showActivationScreen(null);
                break;
            case 1:
                MainActivity a = bridge.activity;
                try {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // pendingType holds the MIME type and pendingName the sanitized file name,
                    // both set by beginExport; the chosen document returns under request code 102.
                    intent.setType(a.pendingType);
                    intent.putExtra(Intent.EXTRA_TITLE, a.pendingName);
                    a.startActivityForResult(intent, MainActivity.REQUEST_SAVE_EXPORT);
                } catch (Exception failed) {
                    a.discardPendingFile();
                    Toast.makeText(a, "تعذر حفظ الملف / Cannot save file",
                        Toast.LENGTH_LONG).show();
                }
                break;
            default:
                bridge.activity.bluetoothBridge.disconnect(false);
                break;
        }
    }
}
