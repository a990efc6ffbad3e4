/*
 * SoundPool load-complete listener that marks samples as loaded in its EarconPlayer. On status 0,
 * which SoundPool uses for success, it finds the sample id in loadedIds and sets loaded at the
 * same index. A non-zero status or an id not in loadedIds leaves every flag unchanged.
 */
package app.actions;

import android.media.SoundPool;

import kotlin.jvm.internal.Intrinsics;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public SoundLoadListener(EarconPlayer earconPlayer) {
        this.player = earconPlayer;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int i, int i2) {
        EarconPlayer earconPlayer = this.player;
        Intrinsics.checkNotNullParameter(earconPlayer, "this$0");
        if (i2 == 0) {
            Intrinsics.checkNotNullParameter(earconPlayer.loadedIds, "<this>");
            int found = -1;
            int index = 0;
            while (true) {
                if (index >= earconPlayer.loadedIds.length) {
                    break;
                }
                // The first match wins; with loadedIds {4, 7, 9}, sample 7 sets loaded[1].
                if (i == earconPlayer.loadedIds[index]) {
                    found = index;
                    break;
                }
                index++;
            }
            if (found >= 0) {
                earconPlayer.loaded[found] = true;
            }
        }
    }

    public final EarconPlayer player;
}
