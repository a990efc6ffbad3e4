package app.settings;

import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Maps a chosen row to items[row].first, read as a Pair, and forwards that value to
 * listener. items must follow the order of the rows shown.
 */
public final class ItemSelectedCallback extends Lambda implements Function1 {
    public final int kind;
    public final Function1 listener;
    public final List items;

    public ItemSelectedCallback(Function1 valueCallback, List list, int i) {
        super(1);
        this.kind = i;
        this.listener = valueCallback;
        this.items = list;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                int iIntValue = ((Number) obj).intValue();
                Object obj2 = ((Pair) this.items.get(iIntValue)).getFirst();
                // Only kind 0 runs this check; the other kind forwards first unchecked.
                Intrinsics.checkNotNullExpressionValue(obj2, "<get-first>(...)");
                this.listener.invoke(obj2);
                return Unit.INSTANCE;
            default:
                int iIntValue2 = ((Number) obj).intValue();
                Object obj3 = ((Pair) this.items.get(iIntValue2)).getFirst();
                this.listener.invoke(obj3);
                return Unit.INSTANCE;
        }
    }
}
