/*
 * Maps each output channel the reader offers to a label resource, a legacy AudioManager stream
 * constant and an AudioAttributes usage. Callers pick the channel, then call attributes() to get
 * the attributes that playback should use.
 */
package app.actions;

import android.media.AudioAttributes;
import android.media.AudioManager;

import com.bralavan.screenreader.R;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Output channel for speech and earcons, stored by name in "speech_channel" and "sound_channel".
 * The names line up with ActionRegistry.streamNames.
 */
public enum AudioChannel {
    /**
     * Settings hold these constants by name, so renaming one leaves stored "speech_channel" or
     * "sound_channel" values without a match.
     */
    MEDIA(R.string.stream_media, AudioManager.STREAM_MUSIC, AudioAttributes.USAGE_MEDIA),
    RING(R.string.stream_ring, AudioManager.STREAM_RING, AudioAttributes.USAGE_NOTIFICATION_RINGTONE),
    ALARM(R.string.stream_alarm, AudioManager.STREAM_ALARM, AudioAttributes.USAGE_ALARM),
    NOTIFICATION(R.string.stream_notification, AudioManager.STREAM_NOTIFICATION, AudioAttributes.USAGE_NOTIFICATION),
    CALL(R.string.stream_call, AudioManager.STREAM_VOICE_CALL, AudioAttributes.USAGE_VOICE_COMMUNICATION),
    ACCESSIBILITY(R.string.ch_accessibility, AudioManager.STREAM_ACCESSIBILITY, AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY);

    /**
     * Kotlin EnumEntries view over values(), in declaration order.
     */
    public static final EnumEntries<AudioChannel> ENTRIES = EnumEntriesKt.enumEntries(values());

    public final int labelRes;
    public final int stream;
    public final int usage;

    AudioChannel(int labelRes, int stream, int usage) {
        this.labelRes = labelRes;
        this.stream = stream;
        this.usage = usage;
    }

    /** Attributes for this channel; speech is true for TTS and audio focus, false for earcons. */
    public AudioAttributes attributes(boolean speech) {
        // Each call builds a fresh object, setting only usage and content type.
        return new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(speech ? AudioAttributes.CONTENT_TYPE_SPEECH : AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }
}
