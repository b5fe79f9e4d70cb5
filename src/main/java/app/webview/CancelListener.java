/*
 * Reports Cancelled to the page when the receiver picker is cancelled, for example with the back
 * key, rather than closed through a button.
 */
package app.webview;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {
      public final GnssBleController controller;
      public CancelListener(GnssBleController controller) {
        this.controller = controller;
      }

      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        controller.notifyWeb("error", "Cancelled");
      }
}
