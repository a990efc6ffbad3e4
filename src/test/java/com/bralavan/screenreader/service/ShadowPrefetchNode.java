/*
 * Makes the API 33 getChild overload that takes a prefetch strategy answer through the plain
 * getChild(index) that the Robolectric node shadow already serves, so walks using either call see
 * the children a test attached.
 */
package com.bralavan.screenreader.service;

import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

/**
 * Test shadow, registered for all tests in robolectric.properties: getChild with a prefetch strategy (API 33) gives
 * the same child as getChild(index), as on a device, so a window walk reaches the children a test added.
 */
@Implements(AccessibilityNodeInfo.class)
public class ShadowPrefetchNode extends ShadowAccessibilityNodeInfo {
    @Implementation(minSdk = 33)
    protected AccessibilityNodeInfo getChild(int index, int prefetchingStrategy) {
        return getChild(index);
    }
}
