/*
 * Routes a click in a gesture's options dialog by its position relative to resetIndex.
 */
package app.settings;

import android.content.DialogInterface;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Listener used from MainActivity.
 */
public final class GestureOptionClickListener implements DialogInterface.OnClickListener {
    public final int resetIndex;
        public final String gestureName;
        public final MainActivity activity;

        public GestureOptionClickListener(int resetIdx, MainActivity a, String gName) {
            this.resetIndex = resetIdx;
            this.activity = a;
            this.gestureName = gName;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            int[] ids = MainActivity.ids;
            MainActivity a = this.activity;
            Intrinsics.checkNotNullParameter(a, "this$0");
            String name = this.gestureName;
            Intrinsics.checkNotNullParameter(name, "$g");

            int resetIdx = this.resetIndex;
            // With resetIndex 3, positions 0 to 2 refresh the gesture's list at that same
            // position, position 3 schedules a GestureTask through runLater, and 4 or more ask for
            // confirmation first.
            if (which < resetIdx) {
                a.refreshList(name, which);
            } else if (which == resetIdx) {
                a.runLater(new GestureTask(0, a, name));
            } else {
                DialogHelper dialogs = a.dialogs();
                String title = a.text(R.string.gx_reset);
                String message = a.text(R.string.gx_reset_confirm, a.gestureLabel(name));
                String positive = a.text(R.string.rd_reset_do);
                // The confirm message names the gesture through gestureLabel, and the two-argument
                // GestureTask is the dialog's callback.
                dialogs.showConfirmDialog(title, message, positive, new GestureTask(a, name));
            }
        }
}
