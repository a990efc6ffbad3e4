/*
 * Thin wrappers around the service's touch-interaction controller and node/window lookups. The
 * prefetch argument 10 is passed unchanged to getChild and getRoot.
 */
package app.actions;

import android.accessibilityservice.TouchInteractionController;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.bralavan.screenreader.service.ReaderService;

/** Thin wrappers around the newer accessibility APIs. */
public abstract class TouchUtils {
    /**
     * A plain cast; it throws ClassCastException if callback does not implement the callback
     * interface.
     */
    public static TouchInteractionController.Callback tico_callback(Object callback) {
        return (TouchInteractionController.Callback) callback;
    }

    public static TouchInteractionController getTouchController(ReaderService service) {
        // Display 0 is Display.DEFAULT_DISPLAY, so only the main display's controller is returned.
        return service.getTouchInteractionController(0);
    }

    public static AccessibilityNodeInfo getChildNode(AccessibilityNodeInfo info, int index) {
        return info.getChild(index, 10);
    }

    public static AccessibilityNodeInfo getWindowRoot(AccessibilityWindowInfo info) {
        return info.getRoot(10);
    }

    public static void registerTouchCallback(TouchInteractionController controller, TouchInteractionController.Callback callback) {
        controller.registerCallback(null, callback);
    }
}
