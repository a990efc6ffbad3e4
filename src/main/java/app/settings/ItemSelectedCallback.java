package app.settings;

import callbacks.ValueCallback;
import model.DialogContent;
import model.OpenAppResult;
import runtime.FunctionBase;
import runtime.Preconditions;

import java.util.List;

/**
 * Maps a chosen row to items[row].first, read as a DialogContent, and forwards that value to
 * listener. items must follow the order of the rows shown.
 */
public final class ItemSelectedCallback extends FunctionBase implements ValueCallback {
    public final int kind;
    public final ValueCallback listener;
    public final List items;

    public ItemSelectedCallback(ValueCallback valueCallback, List list, int i) {
        super();
        this.kind = i;
        this.listener = valueCallback;
        this.items = list;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                int iIntValue = ((Number) obj).intValue();
                Object obj2 = ((DialogContent) this.items.get(iIntValue)).first;
                // Only kind 0 runs this check; the other kind forwards first unchecked.
                Preconditions.checkResult(obj2, "<get-first>(...)");
                this.listener.invoke(obj2);
                return OpenAppResult.INSTANCE;
            default:
                int iIntValue2 = ((Number) obj).intValue();
                Object obj3 = ((DialogContent) this.items.get(iIntValue2)).first;
                this.listener.invoke(obj3);
                return OpenAppResult.INSTANCE;
        }
    }
}
