package app.settings;

import org.json.JSONObject;

/** Writes a typed or chosen value into a JSON object, then runs onDone. */
public final class JsonValueWriter extends o.d_2 implements n.l_2 {
    /**
     * kind picks the key and conversion in b(). Kinds 0 and 1 write "extra" the same way, 2 writes
     * a PREV/NEXT direction, 3 writes "param", 4 to 6 write a numeric "value", and any other kind
     * writes "mode".
     */
    public final int kind;
    public final n.a_2 onDone;
    public final JSONObject json;

    public JsonValueWriter(JSONObject json, n.a_2 onDone, int kind) {
        this.kind = kind;
        this.json = json;
        this.onDone = onDone;
    }

    @Override public final Object b(Object v) {
        try {
            switch (kind) {
                case 0: {
                    String raw = (String) v;
                    o.c_2.e(raw, "v");
                    json.put("extra",
                              s.d_2.O(raw).toString());
                    // onDone runs only after put succeeds, so a failed write never reaches it.
                    onDone.a();
                    return f.d_2.c;
                }
                case 1: {
                    String raw = (String) v;
                    o.c_2.e(raw, "v");
                    json.put("extra",
                              s.d_2.O(raw).toString());
                    onDone.a();
                    return f.d_2.c;
                }
                case 2: {
                    int m = ((Number) v).intValue();
                    // Only 1 becomes PREV. Every other number, including 0 and negatives, becomes
                    // NEXT.
                    String t = m == 1 ? "PREV" : "NEXT";
            json.put("extra", t);
                    onDone.a();
                    return f.d_2.c;
                }
                case 3: {
                    String raw = (String) v;
                    o.c_2.e(raw, "it");
                    json.put("param", raw);
                    onDone.a();
                    return f.d_2.c;
                }
                case 4: {
                    String raw = (String) v;
                    o.c_2.e(raw, "v");
                    Integer n = s.k_2.v(raw);
                    // When s.k_2.v returns null, 300 is stored. Otherwise the number goes through
                    // a.a_2.d with 10 and 5000.
                    int parsed = n != null ? a.a_2.d(n.intValue(), 10, 5000) : 300;
                    json.put("value", parsed);
                    onDone.a();
                    return f.d_2.c;
                }
                case 5: {
                    String raw = (String) v;
                    o.c_2.e(raw, "v");
                    Integer n = s.k_2.v(raw);
                    // Same pattern as kind 4, with bounds 0 and 100 and default 50. Kind 6 below
                    // repeats it exactly.
                    int parsed = n != null ? a.a_2.d(n.intValue(), 0, 100) : 50;
                    json.put("value", parsed);
                    onDone.a();
                    return f.d_2.c;
                }
                case 6: {
                    String raw = (String) v;
                    o.c_2.e(raw, "v");
                    Integer n = s.k_2.v(raw);
                    int num = n != null ? a.a_2.d(n.intValue(), 0, 100) : 50;
                    json.put("value", num);
                    onDone.a();
                    return f.d_2.c;
                }

                default: {
                    int m = ((Number) v).intValue();
                    // Only 1 becomes LONG_CLICK. All other values store CLICK.
                    String t = m == 1 ? "LONG_CLICK" : "CLICK";
                json.put("mode", t);
                    onDone.a();
                    return f.d_2.c;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException from put reach the caller with their own
            // type, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
