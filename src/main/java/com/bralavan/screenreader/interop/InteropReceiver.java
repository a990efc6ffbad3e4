/*
 * Broadcast receiver that lets other apps drive the reader: a READER action runs a named command
 * through Core, and a SPEAK action speaks the supplied text. It answers with result code 2 unless
 * Core is ready and the allow_external flag is set, and with 3 while no ReaderService instance
 * exists. Otherwise the result code is 1 when the request was handled and 5 when it was not.
 */
package com.bralavan.screenreader.interop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;

import kotlin.text.StringsKt;

public final class InteropReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context c, Intent i) {
        Core core = Core.INSTANCE;
        if (!core.getReady() || !core.flag("allow_external")) {
            setResultCode(2);
            return;
        }
        String extra;
        // The running service is checked before the action is read, so even an unknown action gets
        // code 3 here.
        if (ReaderService.instance == null) {
            setResultCode(3);
            return;
        }
        // 1 when the request was handled, 5 when it was not
        int result = 5;
        String action = i.getAction();
        if (action != null) {
            // Switches on the action's hash first, and each case then confirms the name with
            // equals, so an unknown action or a colliding hash leaves the result at 5.
            switch (action.hashCode()) {
                case 1652514944:
                    if (action.equals("com.bralavan.screenreader.action.READER")) {
                        String it = i.getStringExtra("action");
                        if (it != null) {
                            extra = it;
                        } else {
                            extra = "";
                        }
                        result = Core.runNamed(extra) ? 1 : 5;
                        break;
                    }
                    break;
                case -1053816747:
                    if (action.equals("com.bralavan.screenreader.action.SPEAK")) {
                        String it = i.getStringExtra("text");
                        if (it != null) {
                            extra = it;
                        } else {
                            extra = "";
                        }
                        // Only the first 4000 characters are kept before the blank check and
                        // speaking.
                        String text = StringsKt.take(extra, 4000);
                        // Nothing is spoken when the text is blank, and the result then stays
                        // 5.
                        if (!StringsKt.isBlank(text)) {
                            // The queue extra defaults to true and is passed negated, so a sender
                            // that sets queue to false gets true in the second argument.
                            Core.speak(text, !i.getBooleanExtra("queue", true), false);
                            result = 1;
                        }
                        break;
                    }
                    break;
            }
        }
        setResultCode(result);
    }
}
