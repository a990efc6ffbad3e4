/*
 * Lets Bitmap.wrapHardwareBuffer return a picture that a test chose. The static contents map ties
 * a HardwareBuffer to the bitmap it should show, and the native wrap hook looks the buffer up
 * there before falling back to the inherited native path. The map is weak-keyed, so an entry goes
 * once its buffer is no longer reachable.
 */
package com.bralavan.screenreader.service;

import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Test shadow, registered for all tests in robolectric.properties: Bitmap.wrapHardwareBuffer gives the image a
 * screenshot buffer holds, as a device's GPU does (the host graphics have no hardware buffers).
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowScreenBitmap extends ShadowNativeBitmap {
    /** The image each screenshot buffer holds; ShadowScreenshotService fills it. */
    static final Map<HardwareBuffer, Bitmap> contents = Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation(minSdk = 29)
    protected static Bitmap nativeWrapHardwareBufferBitmap(HardwareBuffer buffer, long colorSpacePtr) {
        Bitmap held = contents.get(buffer);
        // The held bitmap is copied, immutable and in its own config, so whatever the caller does
        // to the result leaves the stored image as it was.
        return held == null ? ShadowNativeBitmap.nativeWrapHardwareBufferBitmap(buffer, colorSpacePtr) : held.copy(held.getConfig(), false);
    }
}
