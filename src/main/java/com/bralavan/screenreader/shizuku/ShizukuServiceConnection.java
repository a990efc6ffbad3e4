/*
 * ServiceConnection shared by every bind in ShizukuBridge. On connect it stores the binder as an
 * IShellService, or null when the binder is missing or dead, and on disconnect it clears it. Both
 * paths release any thread waiting on bindLatch.
 */
package com.bralavan.screenreader.shizuku;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

public final class ShizukuServiceConnection implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName comp, IBinder b) {
        IShellService iShellService;
        if (b == null || !b.pingBinder()) {
            iShellService = null;
        } else {
            iShellService = IShellService.Stub.asInterface(b);
        }
        ShizukuBridge.shellService = iShellService;
        CountDownLatch it = ShizukuBridge.bindLatch;
        if (it != null) {
            it.countDown();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName comp) {
        ShizukuBridge.shellService = null;
        CountDownLatch it = ShizukuBridge.bindLatch;
        if (it != null) {
            it.countDown();
        }
    }
}
