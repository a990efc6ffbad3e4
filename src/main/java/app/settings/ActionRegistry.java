/*
 * Holds the fixed tables of names and string resource ids that describe configurable actions,
 * screen events and their option values, plus a lookup that turns a stored action label back into
 * its ActionSpec. Every member is static and built once when the class is initialized, so all
 * callers share the same tables. Option tables come in pairs: a String[] of stored names and an
 * int[] of R.string ids of the same length, listed in the same order. findAction resolves a label
 * by scanning the actions list from the start.
 */
package app.settings;

import com.bralavan.screenreader.R;

import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Has only static members, so callers reach everything through the class itself.
 */
public abstract class ActionRegistry {

    /**
     * Three entries, lined up one-for-one with modeLabelIds (toggle, on, off), so adding a mode
     * means adding its label id at the same position there.
     */
    public static final String[] modeNames =  {"TOGGLE", "ON", "OFF"};
    /**
     * Eight names, matching the eight ids in globalLabelIds position by position; an entry added
     * here needs its label at the same index there.
     */
    public static final String[] globalNames =  {"BACK", "HOME", "RECENTS", "NOTIFICATIONS", "QUICK_SETTINGS", "POWER_DIALOG", "LOCK_SCREEN", "SCREENSHOT"};
    /**
     * Each PrefSpec pairs a stored condition name with its label id. FOREGROUND_APP and TIME_RANGE
     * are the only entries that pass a third argument, ActionCategory.APP and ActionCategory.TEXT;
     * all others use the two-argument form. The list is raw-typed, so readers must cast each
     * element to PrefSpec.
     */
    public static final List screenEvents = CollectionsKt.listOf(new PrefSpec[]{new PrefSpec("SCREEN_LOCKED", R.string.c_screen_locked), new PrefSpec("SCREEN_UNLOCKED", R.string.c_screen_unlocked), new PrefSpec("KEYGUARD_SECURE", R.string.c_keyguard_secure), new PrefSpec("DEVICE_LOCKED", R.string.c_device_locked), new PrefSpec("FOLD_OPEN_FLAT", R.string.c_fold_open), new PrefSpec("FOLD_HALF_OPEN", R.string.c_fold_half), new PrefSpec("FOLD_CLOSED", R.string.c_fold_closed), new PrefSpec("ORIENTATION_PORTRAIT", R.string.c_portrait), new PrefSpec("ORIENTATION_UPSIDE_DOWN", R.string.c_upside_down), new PrefSpec("ORIENTATION_LANDSCAPE", R.string.c_landscape), new PrefSpec("ORIENTATION_LANDSCAPE_LEFT", R.string.c_land_left), new PrefSpec("ORIENTATION_LANDSCAPE_RIGHT", R.string.c_land_right), new PrefSpec("ORIENTATION_FLAT_FACE_UP", R.string.c_face_up), new PrefSpec("ORIENTATION_FLAT_FACE_DOWN", R.string.c_face_down), new PrefSpec("FOREGROUND_APP", R.string.c_foreground_app, ActionCategory.APP), new PrefSpec("CHARGING", R.string.c_charging), new PrefSpec("TIME_RANGE", R.string.c_time_range, ActionCategory.TEXT)});
    /**
     * Labels for modeNames, with the same count and order.
     */
    public static final int[] modeLabelIds = {R.string.mode_toggle, R.string.mode_on, R.string.mode_off};
    /**
     * Labels for globalNames in the same eight positions; glob_quick and glob_power sit where
     * QUICK_SETTINGS and POWER_DIALOG sit.
     */
    public static final int[] globalLabelIds = {R.string.glob_back, R.string.glob_home, R.string.glob_recents, R.string.glob_notifications, R.string.glob_quick, R.string.glob_power, R.string.glob_lock, R.string.glob_screenshot};
    /**
     * Six category labels; the third ActionSpec argument in actions takes the values 0 through 5,
     * the same count as this array.
     */
    public static final int[] categoryLabelIds =  {R.string.acat_reader, R.string.acat_apps, R.string.acat_sound, R.string.acat_ui, R.string.acat_net, R.string.acat_system};
    /**
     * Six stream names, paired with streamLabelIds in the same order.
     */
    public static final String[] streamNames =  {"MEDIA", "RING", "ALARM", "NOTIFICATION", "CALL", "ACCESSIBILITY"};
    /**
     * ACCESSIBILITY's label comes from R.string.ch_accessibility rather than the stream_ prefix
     * its neighbours use, so look for it under that name when renaming.
     */
    public static final int[] streamLabelIds =  {R.string.stream_media, R.string.stream_ring, R.string.stream_alarm, R.string.stream_notification, R.string.stream_call, R.string.ch_accessibility};
    /**
     * Labels for volumeNames, which is declared four lines below rather than next to this array;
     * both hold four entries in the order up, down, mute, set.
     */
    public static final int[] volumeLabelIds = {R.string.vol_up, R.string.vol_down, R.string.vol_mute, R.string.vol_set};
    /**
     * Paired with ringerLabelIds, three entries each in the same order.
     */
    public static final String[] ringerNames =   {"NORMAL", "VIBRATE", "SILENT"};
    public static final int[] ringerLabelIds = {R.string.ringer_normal, R.string.ringer_vibrate, R.string.ringer_silent};
    /**
     * Paired with directionLabelIds, four entries each in the order up, down, left, right.
     */
    public static final String[] directionNames = {"UP", "DOWN", "LEFT", "RIGHT"};
    public static final String[] volumeNames = {"UP", "DOWN", "MUTE", "SET"};
    public static final int[] directionLabelIds = {R.string.dir_up, R.string.dir_down, R.string.dir_left, R.string.dir_right};
    /**
     * Labels for brightnessNames, in the same order: level, auto on, auto off.
     */
    public static final int[] brightnessLabelIds = {R.string.bright_level, R.string.bright_auto_on, R.string.bright_auto_off};
    public static final String[] brightnessNames = {"LEVEL", "AUTO_ON", "AUTO_OFF"};


    /**
     * Each ActionSpec starts with the label that findAction matches and then its display string
     * id. The third argument runs from 0 to 5 and never decreases down the list, so entries
     * sharing a value stay grouped together. Entries that pass true together with a category use
     * the five-argument constructor. The rest pass a sixth int that follows the shape of the
     * entry: 24 with a null category and false, 16 with a category and false, 8 with a null
     * category and true.
     */
    public static final List<ActionSpec> actions = CollectionsKt.listOf(
       new ActionSpec[]{
          new ActionSpec("READER_NEXT", R.string.a_rd_next, 0, null, false, 24),
          new ActionSpec("READER_PREV", R.string.a_rd_prev, 0, null, false, 24),
          new ActionSpec("READER_FIRST", R.string.a_rd_first, 0, null, false, 24),
          new ActionSpec("READER_LAST", R.string.a_rd_last, 0, null, false, 24),
          new ActionSpec("READER_ACTIVATE", R.string.a_rd_activate, 0, null, false, 24),
          new ActionSpec("READER_LONG_PRESS", R.string.a_rd_long_press, 0, null, false, 24),
          new ActionSpec("READER_GRAN_NEXT", R.string.a_rd_gran_next, 0, null, false, 24),
          new ActionSpec("READER_GRAN_PREV", R.string.a_rd_gran_prev, 0, null, false, 24),
          new ActionSpec("READER_NAV", R.string.a_rd_nav, 0, ActionCategory.NAV, false, 16),
          new ActionSpec("READER_LABEL", R.string.a_rd_label, 0, null, false, 24),
          new ActionSpec("EDIT_SELECT_MODE", R.string.a_ed_select, 0, null, false, 24),
          new ActionSpec("EDIT_SELECT_ALL", R.string.a_ed_all, 0, null, false, 24),
          new ActionSpec("EDIT_COPY", R.string.a_ed_copy, 0, null, false, 24),
          new ActionSpec("EDIT_CUT", R.string.a_ed_cut, 0, null, false, 24),
          new ActionSpec("EDIT_PASTE", R.string.a_ed_paste, 0, null, false, 24),
          new ActionSpec("EDIT_START", R.string.a_ed_start, 0, null, false, 24),
          new ActionSpec("EDIT_END", R.string.a_ed_end, 0, null, false, 24),
          new ActionSpec("READER_LOCAL_MENU", R.string.a_rd_local_menu, 0, null, false, 24),
          new ActionSpec("READER_GLOBAL_MENU", R.string.a_rd_global_menu, 0, null, false, 24),
          new ActionSpec("READER_SEARCH", R.string.a_rd_search, 0, null, false, 24),
          new ActionSpec("READER_SEARCH_NEXT", R.string.a_rd_search_next, 0, null, false, 24),
          new ActionSpec("READER_SEARCH_PREV", R.string.a_rd_search_prev, 0, null, false, 24),
          new ActionSpec("READER_READ_CURSOR", R.string.a_rd_read_cursor, 0, null, false, 24),
          new ActionSpec("NOTIF_HISTORY", R.string.a_nt_history, 0, null, false, 24),
          new ActionSpec("NOTIF_LAST", R.string.a_nt_last, 0, null, false, 24),
          new ActionSpec("READER_READ_TOP", R.string.a_rd_read_top, 0, null, false, 24),
          new ActionSpec("READER_READ_NEXT", R.string.a_rd_read_next, 0, null, false, 24),
          new ActionSpec("READER_STOP_SPEECH", R.string.a_rd_stop, 0, null, false, 24),
          new ActionSpec("READER_REPEAT", R.string.a_rd_repeat, 0, null, false, 24),
          new ActionSpec("READER_SPELL", R.string.a_rd_spell, 0, null, false, 24),
          new ActionSpec("READER_DESCRIBE", R.string.a_rd_describe, 0, null, false, 24),
          new ActionSpec("READER_COPY_LAST", R.string.a_rd_copy_last, 0, null, false, 24),
          new ActionSpec("READER_COPY_FOCUSED", R.string.a_rd_copy_focused, 0, null, false, 24),
          new ActionSpec("READER_SCROLL_FORWARD", R.string.a_rd_scroll_fwd, 0, null, false, 24),
          new ActionSpec("READER_SCROLL_BACKWARD", R.string.a_rd_scroll_back, 0, null, false, 24),
          new ActionSpec("READER_WINDOW_NEXT", R.string.a_rd_window_next, 0, null, false, 24),
          new ActionSpec("READER_WINDOW_PREV", R.string.a_rd_window_prev, 0, null, false, 24),
          new ActionSpec("READER_RATE_UP", R.string.a_rd_rate_up, 0, null, false, 24),
          new ActionSpec("READER_RATE_DOWN", R.string.a_rd_rate_down, 0, null, false, 24),
          new ActionSpec("READER_TOGGLE_SOUNDS", R.string.a_rd_toggle_sounds, 0, null, false, 24),
          new ActionSpec("READER_OPEN_SETTINGS", R.string.a_rd_settings, 0, null, false, 24),
          new ActionSpec("READER_OCR_SCREEN", R.string.a_rd_ocr_screen, 0, null, false, 24),
          new ActionSpec("READER_OCR_FOCUSED", R.string.a_rd_ocr_focused, 0, null, false, 24),
          new ActionSpec("READER_OCR_EXIT", R.string.a_rd_ocr_exit, 0, null, false, 24),
          new ActionSpec("READER_FMD_RULE", R.string.a_rd_fmd_rule, 0, ActionCategory.FMD_RULE, false, 16),
          new ActionSpec("PRACTICE_TOGGLE", R.string.a_rd_practice, 0, null, false, 24),
          new ActionSpec("STALL_LOG_SHARE", R.string.a_stall_share, 0, null, false, 24),
          new ActionSpec("OPEN_APP", R.string.a_open_app, 1, ActionCategory.APP, false, 16),
          new ActionSpec("DIAL_NUMBER", R.string.a_dial_number, 1, ActionCategory.NUMBER, false, 16),
          new ActionSpec("TOGGLE_FLASHLIGHT", R.string.a_flashlight, 1, ActionCategory.TOGGLE, false, 16),
          new ActionSpec("SHOW_TOAST", R.string.a_show_toast, 1, ActionCategory.TEXT, false, 16),
          new ActionSpec("YT_PLAY", R.string.a_yt_play, 1, ActionCategory.YT, false, 16),
          new ActionSpec("FMD_LIVE_TOGGLE", R.string.a_live_toggle, 1, null, false, 24),
          new ActionSpec("NOTIF_SHOW", R.string.a_notif_show, 1, ActionCategory.NOTIF, false, 16),
          new ActionSpec("CUSTOM_INTENT", R.string.a_custom_intent, 1, ActionCategory.INTENT, false, 16),
          new ActionSpec("SPEAK_TEXT", R.string.a_sound_tts, 2, ActionCategory.TTS, false, 16),
          new ActionSpec("SOUND_VIBRATE", R.string.a_sound_vibrate, 2, ActionCategory.MS, false, 16),
          new ActionSpec("SOUND_VOLUME", R.string.a_sound_volume, 2, ActionCategory.VOLUME, false, 16),
          new ActionSpec("SOUND_RINGER", R.string.a_sound_ringer, 2, ActionCategory.RINGER, false, 16),
          new ActionSpec("UI_GLOBAL", R.string.a_ui_global, 3, ActionCategory.GLOBAL, false, 16),
          new ActionSpec("UI_INTERACTION", R.string.a_ui_interaction, 3, ActionCategory.INTERACT, false, 16),
          new ActionSpec("UI_SWIPE", R.string.a_ui_swipe, 3, ActionCategory.SWIPE, false, 16),
          new ActionSpec("NET_WIFI", R.string.a_net_wifi, 4, ActionCategory.TOGGLE, true),
          new ActionSpec("SYS_BLUETOOTH", R.string.a_sys_bluetooth, 4, ActionCategory.TOGGLE, true),
          new ActionSpec("SYS_MOBILE_DATA", R.string.a_sys_mobile_data, 4, ActionCategory.TOGGLE, true),
          new ActionSpec("NET_AIRPLANE", R.string.a_net_airplane, 4, ActionCategory.TOGGLE, true),
          new ActionSpec("NET_LOCATION", R.string.a_net_location, 4, ActionCategory.TOGGLE, true),
          new ActionSpec("NET_NFC", R.string.a_net_nfc, 4, ActionCategory.TOGGLE, true),
          new ActionSpec("SYS_HOTSPOT", R.string.a_sys_hotspot, 4, ActionCategory.TOGGLE, true),
          new ActionSpec("SYS_LOCK", R.string.a_sys_lock, 5, null, false, 24),
          new ActionSpec("SYS_SCREENSHOT", R.string.a_sys_screenshot, 5, null, false, 24),
          new ActionSpec("SYS_SCREEN_OFF", R.string.a_sys_screen_off, 5, null, true, 8),
          new ActionSpec("SYS_DND", R.string.a_sys_dnd, 5, ActionCategory.TOGGLE, true),
          new ActionSpec("SYS_BRIGHTNESS", R.string.a_sys_brightness, 5, ActionCategory.BRIGHT, true),
          new ActionSpec("SYS_FORCE_STOP", R.string.a_sys_force_stop, 5, ActionCategory.APP, true),
          new ActionSpec("SYS_SHELL", R.string.a_sys_shell, 5, ActionCategory.SHELL, true),
          new ActionSpec("SYS_SETTING", R.string.a_sys_setting, 5, ActionCategory.SETTING, true),
          new ActionSpec("SYS_A11Y_SERVICE", R.string.a_sys_a11y_service, 5, ActionCategory.A11Y, true),
          new ActionSpec("CALL_ANSWER", R.string.a_call_answer, 5, null, true, 8),
          new ActionSpec("CALL_END", R.string.a_call_end, 5, null, true, 8)
       });



    /**
     * Returns the first entry in actions whose label equals str, or null when none does; the one
     * exception is SOUND_TTS, which resolves to the SPEAK_TEXT entry. For example
     * findAction("UI_SWIPE") returns that spec, while findAction("NOPE") returns null. str must
     * not be null: no listed label is null, so a null str matches nothing and reaches str.equals
     * below, which throws NullPointerException.
     */
    public static ActionSpec findAction(String str) {
        // Stays null unless the scan finds a match.
        ActionSpec resultTest = null;
        for (Object item : actions) {
            // Intrinsics.areEqual compares with equals and accepts null on either side, so
            // matching is exact and case-sensitive.
            if (Intrinsics.areEqual(((ActionSpec) item).label, str)) {
                resultTest = (ActionSpec) item;
                break;
            }
        }
        // SOUND_TTS falls back to the SPEAK_TEXT action
        if (resultTest == null) {
            // Reached only after the first scan found nothing, so a real SOUND_TTS entry in
            // actions would be returned directly and would win over this fallback.
            if (str.equals("SOUND_TTS"))
            {
                // SPEAK_TEXT is present in actions, so with the table as listed this loop always
                // returns.
                for (Object item : actions) {
                    if (Intrinsics.areEqual(((ActionSpec) item).label, "SPEAK_TEXT")) {
                        return (ActionSpec) item;
                    }
                }
                // Thrown only if SPEAK_TEXT is removed from actions.
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
        }
        // Null for any unknown label other than SOUND_TTS, so callers must handle a null result.
        return resultTest;
    }
}
