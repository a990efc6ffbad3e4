/*
 * Static helpers: one requests a screenshot of the default display through the reader service, and
 * the other copies an accessibility event into a new instance.
 */
package app.actions;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.bralavan.screenreader.service.ReaderService;

import java.util.concurrent.Executor;

public abstract class ScreenshotUtils {

  public static void takeScreenshot(
      ReaderService service,
      Executor executor,
      AccessibilityService.TakeScreenshotCallback callback) {
    // display 0 is the default display
    service.takeScreenshot(
      0, executor, callback);
  }

  public static AccessibilityEvent copyEvent(AccessibilityEvent event) {
    return new AccessibilityEvent(event);
  }
}
