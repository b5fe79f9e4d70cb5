/*
 * Dialog button handler whose kind selects the action: kind 0 is the picker's Cancel button, and
 * any other kind closes the activity.
 */
package app.webview;

import android.content.DialogInterface;

import com.zennevel.qaqc.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
      public final int kind;
      public final Object owner;
      public DialogClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
      }

      @Override
      public final void onClick(DialogInterface dialogInterface, int which) {
      switch (kind) {
        default: {
          ((MainActivity) owner).finish();
          return;
        }
        case 0: {
          // This only reports to the page; the scan was already stopped before the picker was
          // shown.
          GnssBleController controller = (GnssBleController) owner;
          controller.notifyWeb("error", "Cancelled");
          return;
        }
      }
    }
}
