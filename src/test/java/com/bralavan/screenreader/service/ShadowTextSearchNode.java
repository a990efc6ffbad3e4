/*
 * Answers findAccessibilityNodeInfosByText with a depth-first walk from the real node. The search
 * text is lowercased once, collect visits the node and then each child in index order, and
 * contains lowercases each text or description before a substring test. Extending
 * ShadowPrefetchNode keeps its prefetch getChild in force.
 */
package com.bralavan.screenreader.service;

import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Test shadow, registered for all tests in robolectric.properties after ShadowPrefetchNode (whose prefetch getChild
 * it keeps): findAccessibilityNodeInfosByText searches the node and its subtree for text or a content description
 * containing the string, case-insensitive, as a device does; nodes are given in tree order.
 */
@Implements(AccessibilityNodeInfo.class)
public class ShadowTextSearchNode extends ShadowPrefetchNode {
    @RealObject private AccessibilityNodeInfo realNode;

    @Implementation
    protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        collect(realNode, text.toLowerCase(Locale.ROOT), found);
        return found;
    }

    private static void collect(AccessibilityNodeInfo node, String text, List<AccessibilityNodeInfo> found) {
        // The node itself is tested before its children, so a matching start node leads the list.
        // A node that matches in both text and description is still added only once.
        if (contains(node.getText(), text) || contains(node.getContentDescription(), text)) found.add(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) collect(child, text, found);
        }
    }

    private static boolean contains(CharSequence value, String text) {
        // An empty search string matches every node that has a non-null text or description, and a
        // node with neither never matches.
        return value != null && value.toString().toLowerCase(Locale.ROOT).contains(text);
    }
}
