/*
 * Turns a dialog result into one entry of a JSON object and then calls onDone, so the caller sees
 * the updated object. The kind fixed at construction picks both the key and how the value is read.
 * Kinds 2 and the default expect a Number index, and all other kinds expect a String. Numeric
 * kinds parse and clamp the text, and a fixed fallback is used when it is not a number. Any
 * throwable is rethrown unwrapped, and onDone is then skipped.
 */
package app.settings;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/** Writes a typed or chosen value into a JSON object, then runs onDone. */
public final class JsonValueWriter extends Lambda implements Function1 {
    /**
     * kind picks the key and conversion in invoke(). Kinds 0 and 1 write "extra" the same way, 2 writes
     * a PREV/NEXT direction, 3 writes "param", 4 to 6 write a numeric "value", and any other kind
     * writes "mode".
     */
    public final int kind;
    public final Function0 onDone;
    public final JSONObject json;

    public JsonValueWriter(JSONObject json, Function0 onDone, int kind) {
        super(1);
        this.kind = kind;
        this.json = json;
        this.onDone = onDone;
    }

    @Override public final Object invoke(Object v) {
        try {
            switch (kind) {
                case 0: {
                    String raw = (String) v;
                    Intrinsics.checkNotNullParameter(raw, "v");
                    json.put("extra",
                              StringsKt.trim(raw).toString());
                    onDone.invoke();
                    return Unit.INSTANCE;
                }
                case 1: {
                    String raw = (String) v;
                    Intrinsics.checkNotNullParameter(raw, "v");
                    json.put("extra",
                              StringsKt.trim(raw).toString());
                    onDone.invoke();
                    return Unit.INSTANCE;
                }
                case 2: {
                    int m = ((Number) v).intValue();
                    // Only index 1 maps to "PREV"; 0 and any other index give "NEXT".
                    String t = m == 1 ? "PREV" : "NEXT";
            json.put("extra", t);
                    onDone.invoke();
                    return Unit.INSTANCE;
                }
                case 3: {
                    String raw = (String) v;
                    Intrinsics.checkNotNullParameter(raw, "it");
                    // Unlike "extra", "param" is stored exactly as typed, without trimming.
                    json.put("param", raw);
                    onDone.invoke();
                    return Unit.INSTANCE;
                }
                case 4: {
                    String raw = (String) v;
                    Intrinsics.checkNotNullParameter(raw, "v");
                    Integer n = StringsKt.toIntOrNull(raw);
                    // When toIntOrNull returns null, 300 is stored. Otherwise the number goes through
                    // coerceIn with 10 and 5000.
                    int parsed = n != null ? RangesKt.coerceIn(n.intValue(), 10, 5000) : 300;
                    // For example, "7" stores 10, "9000" stores 5000, and "abc" stores 300.
                    json.put("value", parsed);
                    onDone.invoke();
                    return Unit.INSTANCE;
                }
                case 5: {
                    String raw = (String) v;
                    Intrinsics.checkNotNullParameter(raw, "v");
                    Integer n = StringsKt.toIntOrNull(raw);
                    // Kinds 5 and 6 clamp to 0 to 100 with 50 as the fallback: "150" gives 100 and
                    // "-5" gives 0. The text is not trimmed first, so " 42" fails to parse and
                    // stores 50.
                    int parsed = n != null ? RangesKt.coerceIn(n.intValue(), 0, 100) : 50;
                    json.put("value", parsed);
                    onDone.invoke();
                    return Unit.INSTANCE;
                }
                case 6: {
                    String raw = (String) v;
                    Intrinsics.checkNotNullParameter(raw, "v");
                    Integer n = StringsKt.toIntOrNull(raw);
                    int num = n != null ? RangesKt.coerceIn(n.intValue(), 0, 100) : 50;
                    json.put("value", num);
                    onDone.invoke();
                    return Unit.INSTANCE;
                }

                default: {
                    int m = ((Number) v).intValue();
                    // Index 1 gives "LONG_CLICK"; any other index gives "CLICK".
                    String t = m == 1 ? "LONG_CLICK" : "CLICK";
                json.put("mode", t);
                    onDone.invoke();
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; it only lets this be a throw statement.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
