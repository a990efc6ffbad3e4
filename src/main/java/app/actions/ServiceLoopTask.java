/*
 * Runnable with two self-rescheduling loops on the service. Mode 0 is a debounce: it waits until
 * 250 ms have passed since lastActivityTime, reposting itself on the walker for the remainder. It
 * then clears flushScheduled, drains deferredEvents into processEvent and walks each pending
 * packed point. Any other mode is a keep-alive that runs every 15 s on mainHandler while this
 * service is ReaderService.instance. It plays silence through TTS when the screen is interactive,
 * the last activity is over 15 s old, the engine is ready and it is not already speaking.
 */
package app.actions;

import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

import com.bralavan.screenreader.service.ReaderService;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ServiceLoopTask implements Runnable {
    public final int mode;

    public ServiceLoopTask(ReaderService readerService, int i) {
        this.mode = i;
        this.service = readerService;
    }

    @Override
    public final void run() {
        int i = this.mode;
        if (i != 0) {
            long[] durations = ReaderService.pressDurations;
            ReaderService readerService = ReaderService.instance;
            ReaderService readerService2 = this.service;
            // Once instance no longer refers to this service, the task stops reposting and the
            // loop ends.
            if (readerService == readerService2) {
                PowerManager powerManager = readerService2.getSystemService(PowerManager.class);
                if (powerManager != null && powerManager.isInteractive()
                        && SystemClock.uptimeMillis() - this.service.lastActivityTime > 15000) {
                    SpeechController speechController = this.service.getSpeech();
                    TextToSpeech textToSpeech = speechController.tts;
                    if (textToSpeech != null && speechController.ready) {
                        boolean speaking = false;
                        try {
                            TextToSpeech textToSpeech2 = speechController.tts;
                            // An exception from isSpeaking leaves speaking false, so silence is
                            // still attempted.
                            if (textToSpeech2 != null && textToSpeech2.isSpeaking()) {
                                speaking = true;
                            }
                        } catch (Throwable unused) {
                        }
                        if (!speaking) {
                            try {
                                // Exceptions from playSilence are ignored, so one failure does not
                                // stop the keep-alive.
                                speechController.playSilence(textToSpeech, 1);
                            } catch (Throwable unused2) {
                            }
                        }
                    }
                }
                // The repost happens whether or not silence was played, as long as the service is
                // still current.
                this.service.mainHandler.postDelayed(this, 15000);
            }
            return;
        }
        // With lastActivityTime 1000 and now 1100 the delay is 150 ms and the task reposts; from
        // 1250 on the delay is at most 0 and the flush runs.
        long delay = (this.service.lastActivityTime + 250) - SystemClock.uptimeMillis();
        if (delay <= 0) {
            this.service.flushScheduled.set(false);
            // Polling continues until the deque is empty, so events added while earlier ones are
            // being processed are handled in the same pass.
            while (true) {
                Triple eventEntry = (Triple) this.service.deferredEvents.pollFirst();
                if (eventEntry == null) {
                    ConcurrentHashMap.KeySetView keySetView = this.service.pendingNodeIds;
                    Intrinsics.checkNotNullExpressionValue(keySetView, "access$getDeferredSub$p(...)");
                    // The key set is copied to a list and only those ids are removed, so ids added
                    // after the copy stay pending for a later flush.
                    List pending = CollectionsKt.toList(keySetView);
                    this.service.pendingNodeIds.removeAll(CollectionsKt.toSet(pending));
                    // Each entry packs the first coordinate in the high 32 bits and the second in the low 32 bits.
                    for (Long packed : (List<Long>) pending) {
                        // The long cast to int keeps the low 32 bits; 0x0000000500000007 gives 5
                        // and 7.
                        this.service.walkWindowGuarded((int) (packed >> 32), (int) packed.longValue());
                    }
                    return;
                }
                AccessibilityEvent accessibilityEvent = (AccessibilityEvent) eventEntry.getFirst();
                int windowId = ((Number) eventEntry.getSecond()).intValue();
                long nodeId = ((Number) eventEntry.getThird()).longValue();
                // Deferred events are processed with -1 as the last argument.
                this.service.processEvent(accessibilityEvent, windowId, nodeId, -1);
            }
        }
        // Only reached with a positive delay, so the task runs again when the 250 ms quiet period
        // has elapsed.
        this.service.getWalker().postDelayed(this, delay);
    }

    public final ReaderService service;
}
