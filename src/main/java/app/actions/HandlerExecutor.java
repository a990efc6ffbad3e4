/*
 * Executor that posts each command to the OCR engine's handler, so screenshot callbacks handed to
 * it run on the OCR thread.
 */
package app.actions;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

public final class HandlerExecutor implements Executor {

    public final OcrEngine ocrEngine;

    public HandlerExecutor(OcrEngine ocrEngine) {
        this.ocrEngine = ocrEngine;
    }

    @Override public final void execute(Runnable command) {
        OcrEngine engine = ocrEngine;
        Intrinsics.checkNotNullParameter(engine, "this$0");
        engine.handler.post(command);
    }
}
