/*
 * Lets takeScreenshot return a chosen image. show stores a bitmap on this service's shadow, and
 * takeScreenshot then runs the inherited shadow call with a wrapping callback. That callback swaps
 * the result's buffer for a new one and registers a copy of the image for it in
 * ShadowScreenBitmap.contents, so wrapping the buffer later gives that image back. With no image
 * shown, or on failure, the inherited behaviour and its error codes pass through unchanged.
 */
package com.bralavan.screenreader.service;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.util.concurrent.Executor;

/**
 * Test shadow, registered for all tests in robolectric.properties: once a test has put an image on the screen
 * (show), takeScreenshot hands back a buffer of that image, as a device does; failures set through
 * setTakeScreenshotErrorCode are reported as before.
 */
@Implements(AccessibilityService.class)
public class ShadowScreenshotService extends ShadowAccessibilityService {
    /**
     * Kept per service, since show reaches it through Shadow.extract; it stays null until show is
     * called, which keeps the inherited path.
     */
    private Bitmap screen;

    /** Puts the image on the display the service takes screenshots of. */
    public static void show(AccessibilityService service, Bitmap image) {
        ((ShadowScreenshotService) Shadow.extract(service)).screen = image;
    }

    @Implementation(minSdk = 30)
    @Override
    protected void takeScreenshot(int displayId, Executor executor, AccessibilityService.TakeScreenshotCallback callback) {
        if (screen == null) {
            super.takeScreenshot(displayId, executor, callback);
            return;
        }
        super.takeScreenshot(displayId, executor, new AccessibilityService.TakeScreenshotCallback() {
            @Override public void onSuccess(AccessibilityService.ScreenshotResult blank) {
                // The inherited result's buffer is closed because its place is taken by one sized
                // to the shown image.
                blank.getHardwareBuffer().close();
                HardwareBuffer buffer = HardwareBuffer.create(screen.getWidth(), screen.getHeight(), HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
                // A copy is registered, so changing or recycling the shown bitmap after the shot
                // does not change what the screenshot holds.
                ShadowScreenBitmap.contents.put(buffer, screen.copy(Bitmap.Config.ARGB_8888, false));
                callback.onSuccess(new AccessibilityService.ScreenshotResult(buffer, ColorSpace.get(ColorSpace.Named.SRGB), SystemClock.elapsedRealtimeNanos()));
            }

            @Override public void onFailure(int errorCode) {
                callback.onFailure(errorCode);
            }
        });
    }
}
