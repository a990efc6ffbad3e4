/*
 * Runnable that applies an int value according to mode. With a ReaderService context, modes 0 and
 * 1 refresh window value, 2 vibrates with it and 3 plays earcon value. Any other mode treats the
 * context as MainActivity and previews sound value on a temporary EarconPlayer. Any throwable,
 * including the InterruptedException from Thread.sleep, is rethrown unchanged through sneakyThrow.
 */
package app.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.SoundPool;

import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceDelayTask implements Runnable {
    public final int mode;

    public ServiceDelayTask(ContextWrapper contextWrapper, int i, int i2) {
        this.mode = i2;
        this.context = contextWrapper;
        this.value = i;
    }

    @Override
    public final void run() {
        try {
            int i = this.value;
            ContextWrapper context = this.context;
            switch (this.mode) {
                case 0:
                    ReaderService readerService = (ReaderService) context;
                    long[] durations = ReaderService.pressDurations;
                    Intrinsics.checkNotNullParameter(readerService, "this$0");
                    readerService.refreshWindow(i);
                    return;
                case 1:
                    ReaderService readerService2 = (ReaderService) context;
                    long[] durations2 = ReaderService.pressDurations;
                    Intrinsics.checkNotNullParameter(readerService2, "this$0");
                    readerService2.refreshWindow(i);
                    return;
                case 2:
                    ReaderService readerService3 = (ReaderService) context;
                    long[] durations3 = ReaderService.pressDurations;
                    Intrinsics.checkNotNullParameter(readerService3, "this$0");
                    readerService3.vibrate(i);
                    return;
                case 3:
                    int[] ids = MainActivity.ids;
                    ((ReaderService) context).getEarconPlayer().play(i, true);
                    return;
                default:
                    MainActivity mainActivity = (MainActivity) context;
                    int[] activityIds = MainActivity.ids;
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    Object soundNames = EarconPlayer.soundNames;
                    Context applicationContext = mainActivity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // The preview uses a new EarconPlayer built on the application context rather
                    // than the service's player, and it is released at the end of this branch.
                    EarconPlayer earconPlayer = new EarconPlayer(applicationContext);
                    earconPlayer.init();
                    // SoundPool loads samples asynchronously, so the 300 ms pause gives the sample
                    // time to load before play is called.
                    Thread.sleep(300L);
                    earconPlayer.play(i, true);
                    // The 1200 ms pause keeps the pool alive while the sound plays; together the
                    // two sleeps block the running thread for about 1.5 seconds.
                    Thread.sleep(1200L);
                    try {
                        SoundPool soundPool = earconPlayer.pool;
                        if (soundPool != null) {
                            soundPool.release();
                        }
                    } catch (Throwable unused) {
                    }
                    // The pool is cleared even when release threw, so the player keeps no
                    // reference to it.
                    earconPlayer.pool = null;
                    return;
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw here only ends the statement for control flow.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so run needs no throws clause even
        // for checked exceptions.
        throw (T) thrown;
    }

    public final ContextWrapper context;
    public final int value;
}
