/*
 * One broadcast receiver class serving two owners, chosen by kind. Kind 0 treats its owner as a
 * DeviceStateMonitor: power connected sets a state to 1, disconnected sets it to 0, and a battery
 * change sets it from the plugged extra; after any broadcast it refreshes the monitor's state and
 * minute of day. Any other kind treats the owner as a ReaderService: when the speech engine
 * exists, is ready and is not speaking, it plays one unit of silence, then updates the screen
 * size.
 */
package app.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import kotlin.jvm.internal.Intrinsics;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;

public final class EventReceiver extends BroadcastReceiver {
    public final int kind;
    public EventReceiver(int i, Object obj) {
        super();
        this.kind = i;
        this.owner = obj;
    }
    @Override
    public final void onReceive(Context ctx, Intent i) {

        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                Intrinsics.checkNotNullParameter(i, "i");
                String action = i.getAction();
                // A null or unlisted action skips the state update but still reaches the monitor
                // refresh below.
                if (action != null) {
                    switch (action) {
                        case Intent.ACTION_POWER_CONNECTED:
                            Core.setState(6, 1, null);
                            break;
                        case Intent.ACTION_POWER_DISCONNECTED:
                            Core.setState(6, 0, null);
                            break;
                        case Intent.ACTION_BATTERY_CHANGED:
                            // A missing plugged extra reads as 0 and counts as unplugged; any
                            // nonzero plug type counts as connected.
                            int status = i.getIntExtra("plugged", 0);
                            Core.setState(6, status != 0 ? 1 : 0, null);
                            break;
                    }
                }

                ((DeviceStateMonitor) this.owner).refreshState();
                ((DeviceStateMonitor) this.owner).updateMinuteOfDay();
                break;
            default:
                Intrinsics.checkNotNullParameter(ctx, "c");
                Intrinsics.checkNotNullParameter(i, "i");
                ReaderService ma = (ReaderService) this.owner;
                SpeechController cont = ma.getSpeech();
                TextToSpeech tts = cont.tts;
                if (tts != null && cont.ready) {
                    boolean speaking = false;
                    // A failure from isSpeaking is swallowed and counts as not speaking, so
                    // silence is still attempted.
                    try {
                        TextToSpeech current = cont.tts;
                        speaking = current != null && current.isSpeaking();
                    } catch (Throwable ignored) {

                    }
                    if (!speaking) {
                        try {
                            cont.playSilence(tts, 1);
                        } catch (Throwable ignored) {

                        }
                    }
                }
                ma.updateScreenSize();

                break;
        }

    }
    public final Object owner;
}
