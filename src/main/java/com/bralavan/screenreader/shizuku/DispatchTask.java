/*
 * Runnable that carries one of five jobs chosen by kind, with payload cast to the type that job
 * needs. The jobs are binding the Shizuku shell service, moving accessibility focus for a
 * FocusTracker, releasing an OcrEngine's Tesseract handle, dispatching a TouchForwarder tick, and
 * focusing a TextView. ShizukuBridge posts kind 0 to the main handler and waits on the latch it
 * carries. A payload of the wrong type for its kind throws ClassCastException when run.
 */
package com.bralavan.screenreader.shizuku;

import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import app.actions.Diagnostics;
import app.actions.FocusTracker;
import app.actions.OcrEngine;
import app.actions.TimestampedFlag;
import app.actions.TouchForwarder;

import com.bralavan.screenreader.core.Core;
import com.googlecode.tesseract.android.TessBaseAPI;

import rikka.shizuku.Shizuku;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

// Runs one of several small tasks chosen by kind; the payload is the task's target.
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object payload;

    public DispatchTask(int kind, Object obj) {
        this.kind = kind;
        this.payload = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // This is the latch execCommand awaits; counting it down on failure ends that wait
                // before the full ten seconds.
                CountDownLatch l = (CountDownLatch) this.payload;
                // On success the service connection releases the latch.
                try {
                    Shizuku.UserServiceArgs config = ShizukuBridge.newShellConfig();
                    ServiceConnection sc = ShizukuBridge.connection;
                    // Registers the shared connection so ShizukuServiceConnection receives the
                    // bound binder.
                    // A remote exception rethrown here reaches the catch below, which releases
                    // the latch.
                    Shizuku.bindUserService(config, sc);
                } catch (Throwable th) {
                    l.countDown();
                }
                return;
            case 1:
                FocusTracker focusTracker = (FocusTracker) this.payload;
                // busy is cleared before pending is read, and getAndSet(null) takes the latest
                // request and empties the slot in one step, so each request is handled at most
                // once.
                focusTracker.busy.set(false);
                TimestampedFlag req = (TimestampedFlag) focusTracker.pending.getAndSet(null);
                if (req != null) {
                    Long id = req.timestamp;
                    // The callback maps the request's timestamp to a node, and null means there is
                    // nothing to focus.
                    AccessibilityNodeInfo target = (AccessibilityNodeInfo) focusTracker.callback.invoke(id);
                    if (target != null) {
                        long taskStart = SystemClock.uptimeMillis();
                        try {
                            try {
                                // With the flag set, the node is first brought on screen when it
                                // is not visible, or when its bounds are empty or go past the
                                // display plus a 200-pixel margin. For example, on a 1080x2400
                                // display a bottom of 2650 exceeds 2600 and triggers it.
                                if (req.flag) {
                                    if (target.isVisibleToUser()) {
                                        Rect bounds = focusTracker.bounds;
                                        target.getBoundsInScreen(bounds);
                                        // System metrics are used, and max(..., 1) keeps a zero
                                        // display size from shrinking the limit to the margin
                                        // alone.
                                        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                                        if (bounds.top < 0 || bounds.left < 0 || bounds.bottom > Math.max(metrics.heightPixels, 1) + 200 || bounds.right > Math.max(metrics.widthPixels, 1) + 200 || bounds.isEmpty()) {
                                            target.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId());
                                        }
                                    } else {
                                        target.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId());
                                    }
                                }
                                // 64 is ACTION_ACCESSIBILITY_FOCUS, requested whether or not the
                                // flag is set.
                                target.performAction(64);
                            } catch (Throwable th2) {
                            }
                        } finally {
                            // Timing sits in finally, so a slow call is logged even when
                            // performAction throws; only calls over 50 ms are logged.
                            long elapsed = SystemClock.uptimeMillis() - taskStart;
                            if (elapsed > 50) {
                                Diagnostics.appendLog(elapsed + " ms | cause=ipc-focus | performAction(ACCESSIBILITY_FOCUS) took " + elapsed + " ms");
                            }
                        }
                    }
                }
                return;
            case 2:
                OcrEngine ocrEngine = (OcrEngine) this.payload;
                try {
                    TessBaseAPI toRecycle = ocrEngine.tessApi;
                    if (toRecycle != null) {
                        toRecycle.recycle();
                    }
                } catch (Throwable th3) {
                }
                // The field is nulled even when recycle throws, so the engine never keeps a handle
                // that may already be released.
                ocrEngine.tessApi = null;
                return;
            case 3:
                TouchForwarder forwarder = (TouchForwarder) this.payload;
                // uptimeMillis is read twice, so the tick value and the dispatch time can differ
                // slightly.
                forwarder.dispatchAction(Core.touchTick(SystemClock.uptimeMillis()), SystemClock.uptimeMillis());
                return;
            case 4:
                View t = (TextView) this.payload;
                // 8 is TYPE_VIEW_FOCUSED. The event is sent before accessibility focus (action 64)
                // is requested with no arguments.
                t.sendAccessibilityEvent(8);
                t.performAccessibilityAction(64, null);
                return;
            default:
                // Default kind: nothing. Telling the user-service connections that the service
                // died is done by the Shizuku library itself.
                return;
        }
    }
}
