/*
 * Parses and compares Android component names of the form package/class, held as one ':'-joined
 * string. parseComponents checks each entry against COMPONENT_PATTERN. containsComponent compares
 * entries after normalizeComponent expands the short '/.Cls' form, so 'pkg/.Cls' and 'pkg/pkg.Cls'
 * count as the same component.
 */
package com.bralavan.screenreader.shizuku;

import kotlin.collections.EmptyList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

// Helpers for component names kept as a ':'-separated list.
public abstract class ComponentUtils {
    // every listed component must match this
    public static final Pattern COMPONENT_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)*/\\.?[A-Za-z0-9_$]+(\\.[A-Za-z0-9_$]+)*");

    /**
     * Both the argument and each entry are normalized, and the loop stops at the first equal
     * entry; an empty list returns false.
     */
    public static final boolean containsComponent(List components, String component) {
        String nc = normalizeComponent(component);
        boolean found = false;
        if (!components.isEmpty()) {
            Iterator it = components.iterator();
            while (it.hasNext()) {
                String normalized = normalizeComponent((String) it.next());
                if (Intrinsics.areEqual(normalized, nc)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    // Expands "pkg/.Cls" to "pkg/pkg.Cls"; other forms are returned unchanged.
    public static final String normalizeComponent(String c) {
        int i = StringsKt.indexOf(c, '/', 0, false);
        // No slash (index -1) or a slash at index 0 leaves the string unchanged.
        if (i <= 0) {
            return c;
        }
        String substring = c.substring(0, i);
        String substring2 = c.substring(i + 1);
        if (!substring2.startsWith(".")) {
            return c;
        }
        // Example: 'com.a/.Main' splits into 'com.a' and '.Main' and becomes 'com.a/com.a.Main'.
        StringBuilder sb = new StringBuilder();
        sb.append(substring);
        sb.append('/');
        sb.append(substring);
        sb.append(substring2);
        return sb.toString();
    }

    // Returns null when the value is not a valid component list.
    public static final List parseComponents(String str) {
        String trimmed = StringsKt.trim(str).toString();
        // Blank input or the literal text "null" yields the empty list rather than null.
        if (trimmed.length() == 0 || Intrinsics.areEqual(trimmed, "null")) {
            return EmptyList.INSTANCE;
        }
        // A newline or space anywhere makes the whole value invalid rather than being split on.
        if (StringsKt.contains(trimmed, '\n', false) || StringsKt.contains(trimmed, ' ', false)) {
            return null;
        }
        // Empty pieces from leading, trailing or doubled colons are dropped, so 'a/B::c/D:' yields
        // two parts.
        Iterable pieces = StringsKt.split(trimmed, new char[]{':'}, false, 0);
        ArrayList parts = new ArrayList();
        Iterator it = pieces.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            String piece = (String) element;
            if (piece.length() > 0) {
                parts.add(element);
            }
        }
        if (!parts.isEmpty()) {
            Iterator it2 = parts.iterator();
            while (it2.hasNext()) {
                String part = (String) it2.next();
                // One invalid part rejects the whole list with null, not just that entry.
                if (!COMPONENT_PATTERN.matcher(part).matches()) {
                    return null;
                }
            }
        }
        // The filtered list can still be empty, for example for the input ':'.
        return parts;
    }
}
