/*
 * An audio-focus listener that ignores every focus change; DelayedAction attaches it to its focus
 * request, so focus loss is never acted on.
 */
package app.actions;

import android.media.AudioManager;

public final class NoOpFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int focusChange) {
    }
}
