/*
 * Receives the outcome of one screenshot request and carries its mode, request id and region
 * through to OCR. On success it copies the hardware buffer into a software bitmap, runs
 * recognition on the calling thread and clears the engine's busy flag. On failure it either
 * schedules a new attempt or reports failure.
 */
package app.actions;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenshotCallback implements AccessibilityService.TakeScreenshotCallback {
  public final OcrEngine engine;
  public final int mode;
  public final long requestId;
  public final Rect region;
  public final boolean retryOnInterval;

  public ScreenshotCallback(
    OcrEngine engine,
    int mode,
    long requestId,
    Rect region,
    boolean retryOnInterval
  ) {
    this.engine = engine;
    this.mode = mode;
    this.requestId = requestId;
    this.region = region;
    this.retryOnInterval = retryOnInterval;
  }

  @Override public void onFailure(int i) {
    OcrEngine engine = this.engine;
    // error 3: screenshots were requested too close together, so try again later
    if (this.retryOnInterval && i == 3) {
      // Schedules a new attempt 500 ms later on the OCR handler instead of reporting failure.
      engine.handler.postDelayed(
        new ActionTask2(this.engine, this.mode, this.requestId, this.region, 1),
        500
      );
    } else {
      engine.reportFailure(this.requestId, this.mode);
    }
  }

  @Override public void onSuccess(AccessibilityService.ScreenshotResult screenshotResult) {
    Intrinsics.checkNotNullParameter(screenshotResult, "result");
    SystemClock.uptimeMillis();
    try {
      Bitmap wrapped = Bitmap.wrapHardwareBuffer(
        screenshotResult.getHardwareBuffer(),
        screenshotResult.getColorSpace()
      );
      // Hardware bitmaps cannot have their pixels read, so a mutable ARGB_8888 copy is made for
      // cropping and pixel work. The wrapper and the buffer are released right after.
      Bitmap screenBitmap = wrapped != null ? wrapped.copy(Bitmap.Config.ARGB_8888, true) : null;
      if (wrapped != null) {
        wrapped.recycle();
      }
      screenshotResult.getHardwareBuffer().close();
      // A null copy means there is no usable image, so it is reported as a failure.
      if (screenBitmap == null) {
        this.engine.reportFailure(this.requestId, this.mode);
        return;
      } else {
        OcrEngine.recognize(this.engine, this.mode, this.requestId, screenBitmap, this.region);
        screenBitmap.recycle();
      }
    } catch (Throwable th) {
      Log.w("FSR.Ocr", "ocr", th);
      // Any throw during the copy or recognition is reported as a failure, which also clears busy.
      this.engine.reportFailure(this.requestId, this.mode);
      return;
    }
    SystemClock.uptimeMillis();
    this.engine.getClass();
    this.engine.busy = false;
  }
}
