/*
 * Appends one line to the diagnostic log file on the log thread, trimming the file first when it
 * has grown too large. Each line holds a timestamp taken from the time captured when the line was
 * queued, the message and the last-message snapshot, separated by " | ". Nothing is written when
 * Diagnostics has no log file, and any failure is swallowed.
 */
package app.actions;

import app.screenreader.util.AppUtils;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogLineWriter implements Runnable {
    public final long timeNow;
    public final String line;
    public final String p;

    public LogLineWriter(long timeNow, String line, String p) {
        this.timeNow = timeNow;
        this.line = line;
        this.p = p;
    }

    @Override
    public final void run() {
        long timeNow = this.timeNow;
        String line = this.line;
        String p = this.p;
        File file = Diagnostics.logFile;
        if (file != null) {
            try {
                // Once the log exceeds 256 KiB, keep only roughly its last 128 KiB.
                if (file.length() > 262144L) {
                    String tail = StringsKt.takeLast(AppUtils.readText(file), 131072);
                    // Drops the partial first line left by cutting at a character count; if the
                    // tail has no newline, the whole tail is kept.
                    String keep = StringsKt.substringAfter(tail, '\n', tail);
                    Charset charset = Charsets.UTF_8;
                    byte[] bytes = keep.getBytes(charset);
                    AppUtils.writeBytes(file, bytes);
                }
                // The US locale keeps digits and layout independent of the device language, and Z
                // appends the time-zone offset.
                String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(timeNow)) + " | " + line + " | " + p + '\n';
                AppUtils.appendText(file, text);
            } catch (Throwable ignored) {
            }
        }
    }
}
