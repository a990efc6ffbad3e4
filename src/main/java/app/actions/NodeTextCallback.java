/*
 * Function1 that hands a text string to the native core as Core.INSTANCE.call(8, nodeId, 0, text)
 * for the node id fixed at construction, and returns Unit. A null argument fails the not-null
 * check before the call.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NodeTextCallback extends Lambda implements Function1 {
    public NodeTextCallback(long j) {
        super(1);
        this.nodeId = j;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "t");
        Core.INSTANCE.call(8, this.nodeId, 0, str);
        return Unit.INSTANCE;
    }

    public final long nodeId;
}
