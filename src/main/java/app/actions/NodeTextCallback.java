package app.actions;

import com.bralavan.screenreader.core.Core;

public final class NodeTextCallback extends o.d_2 implements n.l_2 {
    public NodeTextCallback(long j) {
        this.nodeId = j;
    }

    @Override
    public final Object b(Object obj) {
        // obj must be a non-null String, which is passed to Core call 8 for nodeId.
        String str = (String) obj;
        o.c_2.e(str, "t");
        Core.INSTANCE.call(8, this.nodeId, 0, str);
        return f.d_2.c;
    }

    public final long nodeId;
}
