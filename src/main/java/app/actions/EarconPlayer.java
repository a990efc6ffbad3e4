/*
 * Loads and plays short interface sounds through a SoundPool, one slot per entry in soundNames.
 * init creates the storage directories and calls loadSounds. loadSounds releases any previous
 * pool, builds a new one on the configured sound channel, and loads each slot from a custom file,
 * another slot's tone or a generated default WAV. It also records each slot's volume and mute
 * state. A SoundLoadListener is attached to each new pool, and play only sounds slots whose loaded
 * flag is set. init, reset and shutdown lock the instance, while play reads the current pool
 * without locking.
 */
package app.actions;

import android.content.Context;
import android.media.SoundPool;
import android.util.Log;

import app.screenreader.util.AppUtils;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;

import kotlin.text.StringsKt;

import java.io.File;

public final class EarconPlayer {

    /**
     * Slot count: soundNames and soundResIds each hold this many entries, and every per-slot array
     * below is sized by it.
     */
    public static final int N = 19;

    public static final String[] soundNames = {"focus", "focus_action", "activate", "long_press",
            "scroll", "edge", "gesture", "error", "window", "toggle",
            "ocr_done", "swipe_right", "swipe_left", "swipe_up", "swipe_down",
            "swipe_back_forth", "tap_multi", "hold_multi", "swipe_multi"};
    public static final int[] soundResIds = {
            R.string.snd_k_focus, R.string.snd_k_focus_action, R.string.snd_k_activate, R.string.snd_k_long_press,
            R.string.snd_k_scroll, R.string.snd_k_edge, R.string.snd_k_gesture, R.string.snd_k_error,
            R.string.snd_k_window, R.string.snd_k_toggle, R.string.snd_k_ocr,
            R.string.snd_k_swipe_right, R.string.snd_k_swipe_left, R.string.snd_k_swipe_up, R.string.snd_k_swipe_down,
            R.string.snd_k_swipe_back_forth, R.string.snd_k_tap_multi, R.string.snd_k_hold_multi, R.string.snd_k_swipe_multi};

    public SoundPool pool;
    public final Context context;
    /**
     * SoundPool sample ids by slot; all are reset to 0 before each reload.
     */
    public final int[] loadedIds = new int[N];
    public final boolean[] loaded = new boolean[N];
    /**
     * Each slot starts at full volume until loadSounds scales it.
     */
    public final float[] volumes = new float[N];

    { java.util.Arrays.fill(volumes, 1f); }
    public final boolean[] muted = new boolean[N];
    public final File earconDir;
    public final File customDir;

    /**
     * The channel actually used for sounds; it is volatile so other threads see the value that
     * loadSounds sets.
     */
    public volatile AudioChannel mode;

    public EarconPlayer(Context context) {
        this.context = context;
        this.earconDir = new File(this.context.getFilesDir(), "earcons");
        this.customDir = new File(this.earconDir, "custom");
        this.mode = AudioChannel.ACCESSIBILITY;
    }

    /**
     * Reloads only when a pool already exists, so no pool is built here before init or after
     * shutdown.
     */
    public final synchronized void reset() {
        if (pool != null) {
            loadSounds();
        }
    }

    /**
     * Takes no lock itself; reset and init call it while holding the instance lock.
     */
    public final void loadSounds() {
        try {
            SoundPool oldPool = pool;
            if (oldPool != null) oldPool.release();
        } catch (Throwable ignored) {
        }
        // Cleared before loading, so play refuses every slot until its loaded flag is set again.
        java.util.Arrays.fill(loadedIds, 0);
        java.util.Arrays.fill(loaded, false);

        final Core core = Core.INSTANCE;
        final String speechChName = core.get("speech_channel");
        final AudioChannel speechCh = OverlayDialogs.channelByName(speechChName);
        final String soundChName = core.get("sound_channel");
        final AudioChannel resolvedCh;
        // A "SAME" or empty sound_channel makes sounds follow the speech channel.
        if ("SAME".equals(soundChName) || soundChName.isEmpty()) {
            resolvedCh = speechCh;
        } else {
            resolvedCh = OverlayDialogs.channelByName(soundChName);
        }
        this.mode = resolvedCh;
        final SoundPool newPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(this.mode.attributes(false))
                .build();
        newPool.setOnLoadCompleteListener(new SoundLoadListener(this));
        pool = newPool;

        // A sound_volume of 50 gives 0.5, so a slot whose ec_vol is 80 ends at 80 * 0.5 / 100 =
        // 0.4.
        final float volScale = core.int_("sound_volume", 100) / 100f;

        for (int i = 0; i < N; i++) {
            final Core cfgCore = Core.INSTANCE;
            final String key = soundNames[i];
            final String src = cfgCore.get("ec_src_" + key);
            // A slot is muted when its source is "silent", or when it has no source, the core is
            // ready and Core marks that slot silent by default. Muted slots load nothing.
            muted[i] = "silent".equals(src)
                    || (src.isEmpty() && cfgCore.getReady() && Core.silentByDefault(i));
            volumes[i] = cfgCore.int_("ec_vol_" + key, 100) * volScale / 100f;
            if (muted[i]) continue;

            final File file;
            if ("file".equals(src)) {
                final File custom = new File(customDir, key);
                // If the custom file is missing, the generated default for this slot is used
                // instead.
                file = custom.isFile() ? custom : resolveFile(i);
            } else if (StringsKt.startsWith(src, "tone:", false)) {
                // The text after "tone:" is the index of the slot whose tone to borrow; for
                // example, "tone:3" loads slot 3's file into this slot.
                final String idx = src.substring(5);
                final Number parsed = StringsKt.toIntOrNull(idx);
                if (parsed != null) {
                    final int toneIdx = parsed.intValue();
                    // Fall back to this slot's own tone when the referenced one is out of range or unavailable.
                    final File toneFile = toneIdx >= 0 && toneIdx < N ? resolveFile(toneIdx) : null;
                    file = toneFile != null ? toneFile : resolveFile(i);
                    if (file != null) {
                        try {
                            loadedIds[i] = newPool.load(file.getAbsolutePath(), 1);
                        } catch (Throwable t) {
                            Log.w("FSR.Sounds", "load " + soundNames[i], t);
                        }
                    }
                    // This path loads the file itself and skips the shared load below. A
                    // non-numeric index falls through to the slot's own default.
                    continue;
                }
                file = resolveFile(i);
            } else {
                file = resolveFile(i);
            }
            if (file != null) {
                try {
                    loadedIds[i] = newPool.load(file.getAbsolutePath(), 1);
                } catch (Throwable t) {
                    Log.w("FSR.Sounds", "load " + soundNames[i], t);
                }
            }
        }
    }

    public final synchronized void init() {
        try {
            earconDir.mkdirs();
            customDir.mkdirs();
            loadSounds();
        } catch (Throwable t) {
            Log.w("FSR.Sounds", "init", t);
        }
    }

    /**
     * Out-of-range indices and a missing pool are ignored. force plays a muted slot, but only if
     * its sample is loaded.
     */
    public final void play(int index, boolean force) {
        if (index < 0 || index >= N) return;
        if (muted[index] && !force) return;
        SoundPool currentPool = pool;
        if (currentPool == null || !loaded[index]) return;
        try {
            final float volume = volumes[index];
            // Plays at the same volume on both channels, with priority 1, no loop and normal rate.
            currentPool.play(loadedIds[index], volume, volume, 1, 0, 1.0f);
        } catch (Throwable ignored) {
        }
    }

    // Generates the default tone file when it is missing or too small to be valid.
    public final File resolveFile(int index) {
        final File candidate = new File(earconDir, "v8_" + soundNames[index] + ".wav");
        if (!candidate.isFile() || candidate.length() < 100L) {
            // Without a ready core no tone can be generated, so null is returned and the caller
            // loads nothing for the slot.
            if (!Core.INSTANCE.getReady()) return null;
            try {
                AppUtils.writeBytes(candidate, Core.toneWav(index));
            } catch (Throwable e) {
                return null;
            }
        }
        return candidate;
    }

    public final synchronized void shutdown() {
        SoundPool oldPool = pool;
        // The field is cleared first, so later play and reset calls find no pool.
        pool = null;
        if (oldPool != null) oldPool.release();
    }
}
