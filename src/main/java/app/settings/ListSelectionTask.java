/*
 * Builds and handles the pick lists for several settings from one list, items. invoke() turns each
 * gesture key in items into a pair of its label and a summary of its assigned actions.
 * invoke(choice) reads choice as an index into items and, depending on mode, opens the gesture
 * editor or stores a Core setting and refreshes the settings screen. What items holds depends on
 * mode: mode 2 needs Numbers, while the other modes read Strings. The constructor taking an
 * ArrayList always sets mode 1.
 */
package app.settings;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;

import app.actions.ActionTask;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * a() lists the gestures in {@code items} with their assigned actions.
 * b() applies the picked item: mode 1 opens the gesture, 2 sets the practice
 * timeout, 3 the sound channel, any other mode the speech engine.
 */
public final class ListSelectionTask extends Lambda implements Function0, Function1 {
    public final int mode;
    public final MainActivity activity;
    public final List items;

    public ListSelectionTask(List items, MainActivity activity, int mode) {
        super(1);
        this.mode = mode;
        this.items = items;
        this.activity = activity;
    }

    public ListSelectionTask(MainActivity activity, ArrayList items) {
        super(1);
        this.mode = 1;
        this.activity = activity;
        this.items = items;
    }

    @Override public Object invoke() {
        Iterable gestureKeys = this.items;
        // collectionSizeOrDefault uses the list's size as the starting capacity, or 10 if it is
        // not a Collection.
        ArrayList labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(gestureKeys, 10));
        for (String key : (Iterable<String>) gestureKeys) {
            MainActivity activity = this.activity;
            String gestureLabel = activity.gestureLabel(key);
            JSONArray arr = MainActivity.loadArray(key);
            int sz = arr.length();
            // An empty array gives the not-assigned text. Otherwise indices 0 until sz are joined
            // with the sep_list separator, each turned into text by ActionTask in its mode 7. A
            // limit of -1 means no cut-off, so "..." is never appended.
            String subLabel = sz == 0 ? activity.text(R.string.rd_not_assigned) : CollectionsKt.joinToString(RangesKt.until(0, sz), activity.text(R.string.sep_list), "", "", -1, "...", new ActionTask(activity, arr, 7));
            labels.add(new Pair(gestureLabel, subLabel));
        }
        return labels;
    }

    @Override
    public Object invoke(Object choice) {
        switch (this.mode) {
            case 1: {
                int idx = ((Number) choice).intValue();
                // An index outside items throws IndexOutOfBoundsException before any editor opens.
                String g = (String) this.items.get(idx);
                MainActivity.openGestureEditor(this.activity, g);
                return Unit.INSTANCE;
            }
            case 2: {
                int which = ((Number) choice).intValue();
                // The entry must be a Number and is stored as a decimal string; for example, 15 is
                // stored as "15".
                Core.INSTANCE.set("practice_timeout_min", String.valueOf(((Number) this.items.get(which)).intValue()));
                this.activity.refreshSettings();
                return Unit.INSTANCE;
            }
            case 3: {
                int which = ((Number) choice).intValue();
                Core.INSTANCE.set("sound_channel", (String) this.items.get(which));
                MainActivity.applySoundChannel(this.activity);
                this.activity.refreshSettings();
                return Unit.INSTANCE;
            }
            default: {
                int which = ((Number) choice).intValue();
                Core core = Core.INSTANCE;
                Object os = this.items.get(which);
                // A null entry throws here, before the cast and before anything is stored.
                Intrinsics.checkNotNullExpressionValue(os, "get(...)");
                core.set("speech_engine", (String) os);
                MainActivity a = this.activity;
                MainActivity.applySpeechEngine(a);
                a.refreshSettings();
                return Unit.INSTANCE;
            }
        }
    }
}
