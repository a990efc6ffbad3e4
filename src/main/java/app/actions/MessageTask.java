/*
 * Runs one of two tasks for a DeviceActionRunner, chosen by kind. Kind 0 parses text as a JSON
 * action and hands it to runAction, and speaks a failure message if either step throws. Any other
 * kind shows text as a toast on the runner's service context.
 */
package app.actions;

import android.widget.Toast;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;

import org.json.JSONObject;

public final class MessageTask implements Runnable {

    public final int kind;

    public final DeviceActionRunner owner;

    public final String text;

    public MessageTask(DeviceActionRunner deviceActionRunner, String str, int i) {
        this.kind = i;
        this.owner = deviceActionRunner;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DeviceActionRunner deviceActionRunner = this.owner;
                String str = this.text;
                try {
                    // A malformed JSON string and an exception thrown by runAction both end up in
                    // the catch below.
                    deviceActionRunner.runAction(new JSONObject(str));
                    return;
                } catch (Throwable ignored) {
                    Core.speak(deviceActionRunner.getString(R.string.act_failed), false, false);
                    return;
                }
            default:
                DeviceActionRunner lst = this.owner;
                Toast.makeText(lst.service, this.text, 1).show();
        }

    }
}
