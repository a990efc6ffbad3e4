/*
 * Turns a switch change into a named boolean flag in Core. Each of the fifteen shared instances
 * carries a fixed index, and invoke casts its argument to Boolean and passes it to Core.setFlag
 * under the key tied to that index. The instances hold no other state, so the same constant can be
 * handed to any switch for that setting. Adding a flag needs both a constant and a matching case
 * in invoke.
 */
package app.settings;

import com.bralavan.screenreader.core.Core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Stores a switched boolean setting as a Core flag. */
public final class FlagToggle extends Lambda implements Function1 {
    /**
     * These constants are the only instances created here; the index given to each one must match
     * its case in invoke, or the switch will write a different key.
     */
    public static final FlagToggle confinePopups   = new FlagToggle(0);
    public static final FlagToggle allowExternal   = new FlagToggle(1);
    public static final FlagToggle autoOcr         = new FlagToggle(2);
    public static final FlagToggle ocrUpscale      = new FlagToggle(3);
    public static final FlagToggle ocrContrast     = new FlagToggle(4);
    public static final FlagToggle soundsOn        = new FlagToggle(5);
    public static final FlagToggle earconFirst     = new FlagToggle(6);
    public static final FlagToggle hints           = new FlagToggle(7);
    public static final FlagToggle listPosition    = new FlagToggle(8);
    public static final FlagToggle announceWindows = new FlagToggle(9);
    public static final FlagToggle vibrate         = new FlagToggle(10);
    public static final FlagToggle notifications   = new FlagToggle(11);
    public static final FlagToggle notifLocked     = new FlagToggle(12);
    public static final FlagToggle emojiNames      = new FlagToggle(13);
    public static final FlagToggle readScroll      = new FlagToggle(14);

    /**
     * flagIndex picks the Core flag key in invoke(). The constants above use 0 to 14 in the same order
     * as the switch cases.
     */
    public final int flagIndex;

    /**
     * An index outside 0 to 13, including 14 and any negative value, falls to the default case and
     * writes "read_scroll".
     */
    public FlagToggle(int i) { super(1); this.flagIndex = i; }

    /**
     * The argument must be a Boolean, or the cast throws a ClassCastException before any flag is
     * written.
     */
    @Override public final Object invoke(Object on) {
        switch (flagIndex) {
            case 0: Core.INSTANCE.setFlag("confine_popups", (Boolean) on); break;
            case 1: Core.INSTANCE.setFlag("allow_external", (Boolean) on); break;
            case 2: Core.INSTANCE.setFlag("auto_ocr", (Boolean) on); break;
            case 3: Core.INSTANCE.setFlag("ocr_upscale", (Boolean) on); break;
            case 4: Core.INSTANCE.setFlag("ocr_contrast", (Boolean) on); break;
            case 5: Core.INSTANCE.setFlag("sounds_on", (Boolean) on); break;
            case 6: Core.INSTANCE.setFlag("earcon_first", (Boolean) on); break;
            case 7: Core.INSTANCE.setFlag("hints", (Boolean) on); break;
            case 8: Core.INSTANCE.setFlag("list_position", (Boolean) on); break;
            case 9: Core.INSTANCE.setFlag("announce_windows", (Boolean) on); break;
            case 10: Core.INSTANCE.setFlag("vibrate", (Boolean) on); break;
            case 11: Core.INSTANCE.setFlag("notifications", (Boolean) on); break;
            case 12: Core.INSTANCE.setFlag("notif_locked", (Boolean) on); break;
            case 13: Core.INSTANCE.setFlag("emoji_names", (Boolean) on); break;
            // The default covers index 14, which is what readScroll uses, and every other value
            // not matched above.
            default: Core.INSTANCE.setFlag("read_scroll", (Boolean) on); break;
        }
        return Unit.INSTANCE;
    }
}
