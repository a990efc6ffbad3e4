/*
 * Waits for the text-to-speech engine to report its init status and, on success, posts a
 * DeferredTask that fills the engine row from the collected engine list.
 */
package app.settings;

import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;

import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

/**
 * Fills the engine row once the text-to-speech engine has initialized.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;
        public final LinearLayout engineRow;
        /**
         * The same list object reaches DeferredTask, so whatever it holds when that task runs is
         * what the task receives.
         */
        public final ArrayList engines;

        public TtsInitListener(LinearLayout row, MainActivity a, ArrayList list) {
            this.activity = a;
            this.engines = list;
            this.engineRow = row;
        }

        @Override
        public final void onInit(int i) {
            int[] ids = MainActivity.ids;
            MainActivity a = this.activity;
            Intrinsics.checkNotNullParameter(a, "this$0");
            ArrayList arrayList = this.engines;
            Intrinsics.checkNotNullParameter(arrayList, "$engines");
            LinearLayout linearLayout = engineRow;
            Intrinsics.checkNotNullParameter(linearLayout, "$engineRow");

            // Status 0 is TextToSpeech.SUCCESS; any other status posts nothing, so the row stays
            // as it was.
            if (i == 0) {
                a.handler.post(new DeferredTask(linearLayout, a, arrayList));
            }
        }
}
