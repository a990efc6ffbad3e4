/*
 * A Runnable that refreshes MainActivity's UI. Both kinds do the same thing.
 */
package app.settings;

import com.bralavan.screenreader.ui.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class RefreshRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public RefreshRunnable(int i, MainActivity mainActivity) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                // A null activity throws before refreshUi is reached.
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.refreshUi();
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                mainActivity2.refreshUi();
                return;
        }
    }
}
