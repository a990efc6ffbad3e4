/*
 * Runnable whose mode picks an action on two ints. With a ReaderService context, mode 0 reposts
 * the point as mode 2 at the front of the walker's queue. Modes 1 and 2 call walkWindowGuarded(x,
 * y). Mode 3 finds the node under the point in the topmost window that contains it and sends that
 * one node to Core.nodes. Mode 4 taps at the point. The MainActivity constructor always uses mode
 * 5, the default branch, where y indexes the sound tables and x is either 0 or a text id to
 * report.
 */
package app.actions;

import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ReaderActionTask implements Runnable {
    public final int mode;

    public ReaderActionTask(ReaderService readerService, int i, int i2, int i3) {
        this.mode = i3;
        this.context = readerService;
        this.x = i;
        this.y = i2;
    }

    public ReaderActionTask(int i, int i2, MainActivity mainActivity) {
        this.mode = 5;
        this.x = i;
        this.context = mainActivity;
        this.y = i2;
    }

    @Override
    public final void run() {
        int i2 = this.y;
        int i = this.x;
        ContextWrapper context = this.context;
        switch (this.mode) {
            case 0:
                ReaderService readerService = (ReaderService) context;
                long[] durations = ReaderService.pressDurations;
                Intrinsics.checkNotNullParameter(readerService, "this$0");
                // postAtFrontOfQueue places the mode 2 task ahead of work already waiting on the
                // walker, so the walk for this point runs next on that handler's thread.
                readerService.getWalker().postAtFrontOfQueue(new ReaderActionTask(readerService, i, i2, 2));
                return;
            case 1:
                ReaderService readerService2 = (ReaderService) context;
                long[] durations2 = ReaderService.pressDurations;
                Intrinsics.checkNotNullParameter(readerService2, "this$0");
                readerService2.walkWindowGuarded(i, i2);
                return;
            case 2:
                ReaderService readerService3 = (ReaderService) context;
                long[] durations3 = ReaderService.pressDurations;
                Intrinsics.checkNotNullParameter(readerService3, "this$0");
                readerService3.walkWindowGuarded(i, i2);
                return;
            case 3:
                ReaderService readerService4 = (ReaderService) context;
                long[] durations4 = ReaderService.pressDurations;
                Intrinsics.checkNotNullParameter(readerService4, "this$0");
                // hit stays null if getWindows throws or no window produces a node; break search
                // leaves the labeled block so the catch skips straight to the hit check.
                Pair hit = null;
                search:
                {
                    List list;
                    try {
                        List<AccessibilityWindowInfo> windows = readerService4.getWindows();
                        Intrinsics.checkNotNullExpressionValue(windows, "getWindows(...)");
                        // WindowLayerComparator sorts by descending layer, so the first window
                        // containing the point is the highest one.
                        list = CollectionsKt.sortedWith(windows, new WindowLayerComparator());
                    } catch (Throwable unused) {
                        break search;
                    }
                    // One Rect is reused for every window's bounds and is also handed to
                    // findNodeAt.
                    Rect rect = new Rect();
                    // Topmost window containing the point wins.
                    for (AccessibilityWindowInfo accessibilityWindowInfo : (List<AccessibilityWindowInfo>) list) {
                        accessibilityWindowInfo.getBoundsInScreen(rect);
                        if (rect.contains(i, i2)) {
                            AccessibilityNodeInfo root = null;
                            try {
                                // API 33 and above go through TouchUtils.getWindowRoot, and older
                                // versions call getRoot; an exception in either leaves root null
                                // and that window is skipped.
                                if (Build.VERSION.SDK_INT >= 33) {
                                    root = TouchUtils.getWindowRoot(accessibilityWindowInfo);
                                } else {
                                    root = accessibilityWindowInfo.getRoot();
                                }
                            } catch (Throwable unused2) {
                            }
                            if (root == null) {
                                continue;
                            }
                            // A window that contains the point but yields no node does not end the
                            // search; the next lower window is tried.
                            AccessibilityNodeInfo accessibilityNodeInfo = ReaderService.findNodeAt(root, i, i2, rect, 0);
                            if (accessibilityNodeInfo != null) {
                                Integer windowId = accessibilityWindowInfo.getId();
                                hit = new Pair(accessibilityNodeInfo, windowId);
                                break;
                            }
                        }
                    }
                }
                if (hit != null) {
                    TreeSnapshot treeSnapshot = readerService4.nodeBuffer;
                    // Both counts are reset so the snapshot buffers hold only the hit node when
                    // they are sent.
                    treeSnapshot.nodeCount = 0;
                    treeSnapshot.textLength = 0;
                    AccessibilityNodeInfo accessibilityNodeInfo2 = (AccessibilityNodeInfo) hit.getFirst();
                    Number windowId = (Number) hit.getSecond();
                    int iIntValue = windowId.intValue();
                    // The node is recorded at index 0, using the map that windowWalks.findOrAddMap
                    // returns for this window id.
                    treeSnapshot.recordNode(accessibilityNodeInfo2, 0, readerService4.windowWalks.findOrAddMap(iIntValue), windowId.intValue());
                    // The node and text buffers are passed with the counts recordNode produced, so
                    // only the filled part of each buffer is used.
                    Core.nodes(1, windowId.intValue(), false, treeSnapshot.nodeBuffer, treeSnapshot.nodeCount, treeSnapshot.textBuffer, treeSnapshot.textLength);
                }
                return;
            case 4:
                ReaderService readerService5 = (ReaderService) context;
                long[] durations5 = ReaderService.pressDurations;
                Intrinsics.checkNotNullParameter(readerService5, "this$0");
                // The int coordinates widen to float, and false makes this a short press.
                readerService5.tapAt(i, i2, false);
                return;
            default:
                MainActivity mainActivity = (MainActivity) context;
                int[] ids = MainActivity.ids;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                int[] soundResIds = EarconPlayer.soundResIds;
                // A non-zero x shows a dialog built from the sound's name text and the text for x;
                // 0 shows a status line naming the sound and calls onSoundFileSet with index y.
                if (i != 0) {
                    mainActivity.dialogs().show(mainActivity.text(soundResIds[i2]), mainActivity.text(i));
                    return;
                } else {
                    mainActivity.showStatus(mainActivity.text(R.string.snd_file_set, mainActivity.text(soundResIds[i2])));
                    mainActivity.onSoundFileSet(i2);
                    return;
                }
        }
    }

    public final ContextWrapper context;
    public final int x;
    public final int y;
}
