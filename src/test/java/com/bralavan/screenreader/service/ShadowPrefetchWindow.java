/*
 * Makes the API 33 getRoot overload that takes a prefetch strategy return the same node as
 * getRoot(), which is the root a test set on the Robolectric window shadow. Code that asks for
 * prefetching still finds the test's tree, and the strategy value is never looked at.
 */
package com.bralavan.screenreader.service;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;

/**
 * Test shadow, registered for all tests in robolectric.properties: getRoot with a prefetch strategy (API 33) gives
 * the same root as getRoot(), as on a device, so touch exploration finds the nodes of a test's window.
 */
@Implements(AccessibilityWindowInfo.class)
public class ShadowPrefetchWindow extends ShadowAccessibilityWindowInfo {
    @Implementation(minSdk = 33)
    protected AccessibilityNodeInfo getRoot(int prefetchingStrategy) {
        return getRoot();
    }
}
