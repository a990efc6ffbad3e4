/*
 * Adapts a Kotlin one-argument function to a ListView item click. Only the clicked position is
 * passed, boxed as an Integer; the view, parent and row id are ignored.
 */
package app.settings;

import android.view.View;
import android.widget.AdapterView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final Function1 listener;

    public ItemClickListener(Function1 listener) {
        this.listener = listener;
    }

    @Override 
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Function1 onClick = this.listener;
        Intrinsics.checkNotNullParameter(onClick, "$onClick");
        onClick.invoke(Integer.valueOf(position));
    }
}
