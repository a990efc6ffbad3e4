/*
 * Static helpers for an Android screen reader: UTF-8 file and stream I/O, small numeric and
 * comparison utilities, locale wrapping of a Context, and lookups of string resources and
 * installed accessibility services. Every stream helper follows one pattern: it writes or reads
 * inside a try block, and on failure it rethrows the error after closeFinally has closed the
 * stream, with any close error attached as suppressed. collectTimeClickables walks an
 * accessibility node tree and matches node text against patterns from lookupString. lookupString
 * fills the static resourceMap on its first call and reads from that cache afterwards.
 */
package app.screenreader.util;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.shizuku.ComponentUtils;

import app.settings.PairComparator;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import android.os.Build;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

import kotlin.io.TextStreamsKt;

import kotlin.reflect.KClass;

import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.Sequence;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class AppUtils {

    /**
     * Lazily built cache of key/value pairs read from R.raw.yt_vocab; it stays null until the
     * first lookupString call and is then reused for the life of the process.
     */
    public static LinkedHashMap resourceMap;
    public static boolean initialized;

    /**
     * Opens the file in append mode, so existing content is kept and the UTF-8 bytes of text are
     * added at the end; the file is created if it does not exist.
     */
    public static void appendText(File file, String text) throws IOException, IllegalAccessException, InvocationTargetException {
        Charset charset = Charsets.UTF_8;
        Intrinsics.checkNotNullParameter(file, "<this>");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(charset, "charset");
        byte[] bytes = text.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        // The second argument true selects append mode, which is the only difference from
        // writeBytes below.
        FileOutputStream fileOutputStream = new FileOutputStream(file, true);
        try {
            fileOutputStream.write(bytes);
        } catch (Throwable error) {
            try {
                throw error;
            } finally {
                // On failure the stream is closed before the original error leaves the method, so
                // a close error never replaces the write error.
                closeFinally(fileOutputStream, error);
            }

        }
        closeFinally(fileOutputStream, null);
    }

    /**
     * Throws only if 10 lies above the upper bound of 2..36, comparing radix 10 against that bound
     * alone.
     */
    public static final void checkRadix() {
        if (10 > new IntRange(2, 36).getLast()) {
            throw new IllegalArgumentException("radix 10 was not in valid range " + new IntRange(2, 36));
        }
    }

    /**
     * A null error means the body succeeded, so a close failure propagates normally. With a
     * non-null error, any close failure is swallowed into error as a suppressed exception, so the
     * caller still sees the original error.
     */
    public static final void closeFinally(Closeable closeable, Throwable error) throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable != null) {
            if (error == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeError) {
                if (error != closeError) {
                    Integer androidVersion = Build.VERSION.SDK_INT;
                    // addSuppressed exists only from API 19, so on older devices the close error
                    // is dropped.
                    if (androidVersion == null || androidVersion.intValue() >= 19) {
                        error.addSuppressed(closeError);
                    }
                }
            }
        }
    }

    /**
     * Clamps value into min..max; for example coerceIn(15, 0, 10) returns 10 and coerceIn(-3, 0,
     * 10) returns 0, while min greater than max is rejected up front.
     */
    public static int coerceIn(int value, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max
                    + " is less than minimum " + min + ".");
        }
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * The identity check covers two nulls, and null sorts before any non-null value; two non-null
     * values use the natural ordering of lhs.
     */
    public static int compareNullable(Comparable lhs, Comparable rhs) {
        if (lhs == rhs) return 0;
        if (lhs == null) return -1;
        if (rhs == null) return 1;
        return lhs.compareTo(rhs);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1; a read of 0 writes nothing and the loop
     * keeps going. Neither stream is closed here, so closing stays with the caller.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] data = new byte[8192];
        int count = inputStream.read(data);
        if (count >= 0) {
            do {
                outputStream.write(data, 0, count);
                count = inputStream.read(data);
            } while (count >= 0);
        }
    }

    public static final EnumEntries enumEntriesOf(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        return EnumEntriesKt.enumEntries(entries);
    }

    /**
     * When ignoring case, both characters are upper-cased and then also lower-cased, because some
     * characters only match under one of the two mappings.
     */
    public static final boolean equalsChar(char char1, char char2, boolean ignoreCase) {
        if (char1 == char2) return true;
        if (!ignoreCase) return false;
        char upperCase1 = Character.toUpperCase(char1);
        char upperCase2 = Character.toUpperCase(char2);
        return upperCase1 == upperCase2 || Character.toLowerCase(upperCase1) == Character.toLowerCase(upperCase2);
    }

    /**
     * Recursively collects clickable nodes whose text passes the pattern tests into results, as
     * (top, node) pairs. The depth cap of 40 bounds the recursion, and rect is a shared buffer
     * that each match overwrites.
     */
    public static final void collectTimeClickables(AccessibilityService accessibilityService, Rect rect, ArrayList results, AccessibilityNodeInfo accessibilityNodeInfo, int depth) throws IOException, IllegalAccessException, InvocationTargetException {
        if (accessibilityNodeInfo == null || depth > 40) {
            return;
        }
        boolean visibleToUser = accessibilityNodeInfo.isVisibleToUser();
        if (visibleToUser) {
            // The content description is preferred, then the visible text, then an empty string,
            // which always fails the 12-character minimum below.
            CharSequence contentDescription = accessibilityNodeInfo.getContentDescription();
            if (contentDescription == null) {
                contentDescription = accessibilityNodeInfo.getText();
                if (contentDescription == null) {
                    contentDescription = "";
                }
            }
            // Locale.ROOT keeps lower-casing independent of the device locale, so the patterns see
            // the same text on every device.
            String lowerCase = contentDescription.toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            if (lowerCase.length() >= 12) {
                // A find by the yv0 pattern anywhere in the text excludes the node outright. The
                // pattern strings come from lookupString, and if a key is absent from the cache
                // the key itself is compiled as the pattern.
                Pattern vocabPattern0 = Pattern.compile(lookupString(accessibilityService, "yv0"));
                Intrinsics.checkNotNullExpressionValue(vocabPattern0, "compile(...)");
                if (!vocabPattern0.matcher(lowerCase).find()) {
                    boolean matched = true;
                    // Matches clock-style times such as 3:45 or 12:34:56. For example, "duration
                    // 3:45 minutes" is 21 characters and contains 3:45, so it counts as matched as
                    // long as yv0 does not match it.
                    Pattern timePattern = Pattern.compile("\\b\\d{1,2}:\\d{2}(:\\d{2})?\\b");
                    Intrinsics.checkNotNullExpressionValue(timePattern, "compile(...)");
                    if (!timePattern.matcher(lowerCase).find()) {
                        Pattern vocabPattern1 = Pattern.compile(lookupString(accessibilityService, "yv1"));
                        Intrinsics.checkNotNullExpressionValue(vocabPattern1, "compile(...)");
                        if (!vocabPattern1.matcher(lowerCase).find()) {
                            Pattern vocabPattern2 = Pattern.compile(lookupString(accessibilityService, "yv2"));
                            Intrinsics.checkNotNullExpressionValue(vocabPattern2, "compile(...)");
                            // Without a time or a yv1 match, the text still matches if yv2 finds
                            // something and the text is longer than 25 characters.
                            if (!vocabPattern2.matcher(lowerCase).find() || lowerCase.length() <= 25) {
                                matched = false;
                            }
                        }
                    }
                    if (matched) {
                        // walk up at most four ancestors to find a clickable node
                        AccessibilityNodeInfo clickableNode = accessibilityNodeInfo;
                        int level = 0;
                        // The matching node is often a label inside a clickable container, so the
                        // loop climbs until it finds a clickable ancestor, after at most four
                        // parent steps.
                        while (clickableNode != null && !clickableNode.isClickable() && level < 4) {
                            clickableNode = clickableNode.getParent();
                            level++;
                        }
                        if (clickableNode != null && clickableNode.isClickable()) {
                            clickableNode.getBoundsInScreen(rect);
                            // Bounds 80 pixels high or less are skipped; top is stored so callers
                            // can order the results by vertical position.
                            if (rect.height() > 80) {
                                Integer top = rect.top;
                                results.add(new Pair(top, clickableNode));
                            }
                        }
                    }
                }
            }
        }
        // Children are visited whether or not this node matched or is visible, so matches nested
        // under invisible containers are still found.
        int childCount = accessibilityNodeInfo.getChildCount();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            collectTimeClickables(accessibilityService, rect, results, accessibilityNodeInfo.getChild(childIndex), depth + 1);
        }
    }

    /**
     * Maps a KClass to a Java class, replacing primitive types with their boxed counterparts; for
     * example, a class whose Java form is int yields Integer.class.
     */
    public static final Class toJavaClass(KClass type) {
        Intrinsics.checkNotNullParameter(type, "<this>");
        Class javaClass = ((ClassBasedDeclarationContainer) type).getJClass();
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        switch (javaClass.getName()) {
            case "boolean": return Boolean.class;
            case "char": return Character.class;
            case "byte": return Byte.class;
            case "short": return Short.class;
            case "int": return Integer.class;
            case "float": return Float.class;
            case "long": return Long.class;
            case "double": return Double.class;
            case "void": return Void.class;
        }
        return javaClass;
    }

    /**
     * Returns an immutable one-element list; the element may be null.
     */
    public static List listOf(Object obj) {
        List singletonList = Collections.singletonList(obj);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }

    /**
     * Does nothing until Core reports ready. Otherwise it resolves each newline-separated key from
     * Core.stringKeys() as a string resource of this package and passes the joined values to
     * Core.setStrings.
     */
    public static void loadStringResources(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        if (!Core.INSTANCE.getReady()) return;
        Iterable keys = StringsKt.split(Core.stringKeys(), new char[]{'\n'}, false, 0);
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (Object obj : keys) {
            if (index >= 0) {
                String key = (String) obj;
                // entries are separated by the record separator character
                if (index > 0) builder.append((char) 30);
                int identifier = c.getResources().getIdentifier(key, "string", c.getPackageName());
                if (identifier != 0) builder.append(c.getString(identifier));
                // The index only grows, so a negative value can only come from int overflow, which
                // the else branch reports.
                index++;
            } else throw new ArithmeticException("Index overflow has happened.");
        }
        String strings = builder.toString();
        Intrinsics.checkNotNullExpressionValue(strings, "toString(...)");
        Core.setStrings(strings);
    }

    /**
     * Reads every line into a list and then closes the reader, so the reader cannot be reused
     * afterwards. The sequence is wrapped so that it can be iterated only once.
     */
    public static final ArrayList readLines(BufferedReader bufferedReader) throws IOException, IllegalAccessException, InvocationTargetException {
        ArrayList arrayList = new ArrayList();
        try {
            Sequence lines = TextStreamsKt.lineSequence(bufferedReader);
            for (Iterator it = new ConstrainedOnceSequence(lines).iterator(); it.hasNext();) {
                String line = (String) it.next();
                Intrinsics.checkNotNullParameter(line, "it");
                arrayList.add(line);
            }
        } catch (Throwable error) {
            try {
                throw error;
            } finally {
                closeFinally(bufferedReader, error);
            }

        }
        closeFinally(bufferedReader, null);
        return arrayList;
    }

    /**
     * Loads the whole file into memory in 8192-character chunks, decoded with
     * UTF-8.
     */
    public static String readText(File file) throws IOException, IllegalAccessException, InvocationTargetException {
        Charset charset = Charsets.UTF_8;
        Intrinsics.checkNotNullParameter(file, "<this>");
        Intrinsics.checkNotNullParameter(charset, "charset");
        // The reader owns the FileInputStream, so closing it through closeFinally also releases
        // the file.
        InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), charset);
        String text;
        try {
            StringWriter stringWriter = new StringWriter();
            char[] buffer = new char[8192];
            int read = inputStreamReader.read(buffer);
            while (read >= 0) {
                stringWriter.write(buffer, 0, read);
                read = inputStreamReader.read(buffer);
            }
            text = stringWriter.toString();
            Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        } catch (Throwable error) {
            try {
                throw error;
            } finally {
                closeFinally(inputStreamReader, error);
            }

        }
        closeFinally(inputStreamReader, null);
        return text;
    }

    /**
     * Returns the label of the installed accessibility service whose normalized component equals
     * the normalized argument. If none matches, it falls back to the application label of the
     * package part, and then to the package name itself.
     */
    public static final String findServiceLabel(Context c, String component) {
        Intrinsics.checkNotNullParameter(c, "c");
        String normalizedComponent = ComponentUtils.normalizeComponent(component);
        Iterator it = getAccessibilityServices(c).iterator();
        Object next;
        Pair service;
        // Linear search that leaves next null when the iterator runs out without a match.
        do {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            service = (Pair) next;
        } while (!Intrinsics.areEqual(ComponentUtils.normalizeComponent((String) service.getFirst()), normalizedComponent));

        Pair match = (Pair) next;
        if (match != null) {
            return (String) match.getSecond();
        }
        // The package is the text before the first '/'; for example "pkg/.Svc" gives "pkg", and a
        // string with no '/' is used whole.
        String label = StringsKt.substringBefore(component, '/', component);
        try {
            // getApplicationInfo throws when the package is not installed, which is why label
            // keeps the package name on any error.
            label = c.getPackageManager().getApplicationLabel(c.getPackageManager().getApplicationInfo(label, 0)).toString();
        } catch (Throwable error) {
            // fall back to the package name
        }
        return label;
    }

    /**
     * Builds (flattened component name, label) pairs for all installed accessibility services,
     * drops repeated component names, and sorts the rest with PairComparator(1). Any exception
     * along the way, including a missing AccessibilityManager, yields an empty list instead.
     */
    public static final List getAccessibilityServices(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        try {
            Iterable list = c.getSystemService(AccessibilityManager.class).getInstalledAccessibilityServiceList();
            Intrinsics.checkNotNullExpressionValue(list, "getInstalledAccessibilityServiceList(...)");
            ArrayList services = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            Iterator it = list.iterator();
            while (it.hasNext()) {
                AccessibilityServiceInfo serviceInfo = (AccessibilityServiceInfo) it.next();
                ServiceInfo resolvedService = serviceInfo.getResolveInfo().serviceInfo;
                String componentName = new ComponentName(resolvedService.packageName, resolvedService.name).flattenToString();
                CharSequence labelText = serviceInfo.getResolveInfo().loadLabel(c.getPackageManager());
                // A null or blank label falls back to the service's package name, so every pair
                // has a non-null label.
                String label = labelText != null ? labelText.toString() : null;
                if (label != null) {
                    String nonBlank = StringsKt.isBlank(label) ? null : label;
                    if (nonBlank != null) {
                        label = nonBlank;
                    } else {
                        label = resolvedService.packageName;
                    }
                }
                else label = resolvedService.packageName;
                services.add(new Pair(componentName, label));
            }
            // keep only the first entry for each component name
            HashSet seen = new HashSet();
            ArrayList unique = new ArrayList();
            for (Object entry : services) {
                // HashSet.add returns false for a name already seen, so only the first occurrence
                // in the installed list survives.
                if (seen.add((String) ((Pair) entry).getFirst())) {
                    unique.add(entry);
                }
            }
            return CollectionsKt.sortedWith(unique, new PairComparator(1));
        } catch (Throwable error) {
            return EmptyList.INSTANCE;
        }
    }

    /**
     * The result keeps the range's first and last values but steps by 10 in the range's direction.
     * For example, 0..25 gives the elements 0, 10 and 20.
     */
    public static IntProgression toProgression(IntRange range) {
        int step = range.getStep() > 0 ? 10 : -10;
        return new IntProgression(range.getFirst(), range.getLast(), step);
    }

    /**
     * Half-open range from from up to but not including to; for example until(0, 3) is 0..2.
     * Integer.MIN_VALUE is handled first because to - 1 would overflow and wrap around to a huge
     * upper bound.
     */
    public static IntRange until(int from, int to) {
        if (to <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(from, to - 1);
    }

    /**
     * Returns the cached value for key, and on the first call builds the cache from
     * R.raw.yt_vocab. An unknown key is returned unchanged, so callers always get a non-null
     * string.
     */
    public static String lookupString(AccessibilityService accessibilityService, String key) throws IOException, IllegalAccessException, InvocationTargetException {

        Map mapVocab = resourceMap;
        if (mapVocab == null) {
            InputStream inputStreamOpenRawResource = accessibilityService.getResources().openRawResource(R.raw.yt_vocab);
            Intrinsics.checkNotNullExpressionValue(inputStreamOpenRawResource, "openRawResource(...)");
            Charset charset = Charsets.UTF_8;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStreamOpenRawResource, charset), 8192);
            ArrayList lines;
            try {
                // readLines closes the reader itself; the closeFinally calls here close it again
                // on both the error and the success path.
                lines = readLines(bufferedReader);
            } catch (Throwable error) {
                try {
                    throw error;
                } finally {
                    closeFinally(bufferedReader, error);
                }

            }
            closeFinally(bufferedReader, null);
            // keep non-blank, non-comment "key=value" lines
            ArrayList entries = new ArrayList();
            for (Object obj : lines) {
                String line = (String) obj;
                // Blank lines, lines starting with '#' and lines without '=' are all ignored.
                if (!StringsKt.isBlank(line) && !line.startsWith("#") && StringsKt.contains(line, '=', false)) {
                    entries.add(obj);
                }
            }
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10));
            // The table capacity is at least 16 and otherwise sized from the entry count.
            if (capacity < 16) capacity = 16;
            LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
            for (Iterator it = entries.iterator(); it.hasNext();) {
                String entryStr = (String) it.next();
                // Splits at the first '=' only, so "a=b=c" stores key "a" with value "b=c". A
                // repeated key keeps the later value, but its original position in the iteration
                // order.
                linkedHashMap.put(StringsKt.substringBefore(entryStr, '=', entryStr), StringsKt.substringAfter(entryStr, '=', entryStr));
            }
            resourceMap = linkedHashMap;
            mapVocab = linkedHashMap;
        }

        String value = (String) mapVocab.get(key);
        return value != null ? value : key;
    }

    /**
     * Returns a Context whose resources use the "app_locale" setting from Core, or baseContext
     * unchanged when that setting is empty. Core is loaded with the application context when one
     * exists.
     */
    public static Context wrapWithLocale(Context baseContext) {
        Intrinsics.checkNotNullParameter(baseContext, "base");
        Core core = Core.INSTANCE;
        Context applicationContext = baseContext.getApplicationContext();
        if (applicationContext == null) applicationContext = baseContext;
        core.load(applicationContext);
        String value = core.get("app_locale");
        if (value.length() == 0) {
            return baseContext;
        }
        Locale forLanguageTag = Locale.forLanguageTag(value);
        // This changes the process-wide default locale as a side effect, not just the returned
        // context.
        Locale.setDefault(forLanguageTag);
        // The current configuration is copied, so the base context's own configuration is left
        // untouched.
        Configuration configuration = new Configuration(baseContext.getResources().getConfiguration());
        configuration.setLocale(forLanguageTag);
        configuration.setLayoutDirection(forLanguageTag);
        Context context = baseContext.createConfigurationContext(configuration);
        Intrinsics.checkNotNullExpressionValue(context, "createConfigurationContext(...)");
        return context;
    }

    /**
     * Unlike appendText, this opens the file without append, so any existing content is replaced
     * by array.
     */
    public static void writeBytes(File file, byte[] array) throws IOException, IllegalAccessException, InvocationTargetException {
        Intrinsics.checkNotNullParameter(file, "<this>");
        Intrinsics.checkNotNullParameter(array, "array");
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            fileOutputStream.write(array);
        } catch (Throwable error) {
            try {
                throw error;
            } finally {
                closeFinally(fileOutputStream, error);
            }
        }
        closeFinally(fileOutputStream, null);
    }
}
