/*
 * Holds process-wide diagnostic state in volatile static fields and writes a timestamped stall
 * log. appendLog captures the last message and the current time on the calling thread, then posts
 * a LogLineWriter to a handler on a lazily started background thread, so the file write happens
 * there. Reading the lazy handler forces the lazy thread to start first. shareLog reads the same
 * file back and offers it through a share chooser.
 */
package app.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.screenreader.util.AppUtils;

import kotlin.text.StringsKt;

import java.io.File;

public abstract class Diagnostics {

    public static volatile boolean logEnabled;

    public static volatile int logLevel;

    public static volatile File logFile;

    public static volatile CharSequence lastMessage;

    public static volatile long lastEventTime;

    public static volatile long lastSpeechTime;

    public static volatile boolean speechActive;

    public static volatile boolean foregroundBusy;

    public static volatile long stallTime;

    public static volatile long lastAlertTime;

    /** Scrolls whose follow-up walk has not run yet. */
    public static volatile int pending;

    /**
     * Started on first use by ServiceProvider.threadProvider; logHandler takes its looper from
     * this thread.
     */
    public static final Lazy logThread = LazyKt.lazy(ServiceProvider.threadProvider);

    public static final Lazy logHandler = LazyKt.lazy(ServiceProvider.handlerProvider);

    /**
     * Builds a one-line summary of the app version, the Android release and API level, the device
     * maker and model, and uptime in whole minutes. An unreadable package version becomes "?".
     */
    public static String buildDeviceInfo(Context c) {
        String version;
        try {
            version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            version = "?";
        }
        return "Sample Narrator " + version
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + ", " + Build.MANUFACTURER + " " + Build.MODEL
                + ", uptime " + (SystemClock.elapsedRealtime() / 60000) + " min";
    }

    public static boolean shareLog(Context context, String header) {
        String text = "";
        try {
            File file = Diagnostics.logFile;
            // A null or missing file leaves text empty, which makes the method return false below.
            if (file != null && (file = file.exists() ? file : null) != null) {
                text = AppUtils.readText(file);
            }
        } catch (Throwable t) {
        }
        // Returning false with nothing to share tells the caller that no chooser was shown.
        if (StringsKt.isBlank(text)) return false;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", "FSR stall log");
        // Only the last 200000 characters are sent, with the header first and a blank line after
        // it.
        intent.putExtra("android.intent.extra.TEXT", header + "\n\n" + StringsKt.takeLast(text, 200000));
        Intent chooser = Intent.createChooser(intent, null).addFlags(268435456);
        try {
            context.startActivity(chooser);
            return true;
        } catch (Throwable t) {
            // Returns false when no activity could be started for the chooser.
            return false;
        }
    }

    public static void appendLog(String line) {
        // The last message is snapshotted here, so the written line reflects state at call time
        // rather than when the background write runs. A null message becomes an empty string.
        CharSequence ts = lastMessage;
        final String p;
        if (ts != null) {
            p = ts.toString();
        } else {
            p = "";
        }

        long now = System.currentTimeMillis();
        ((Handler) logHandler.getValue()).post(new LogLineWriter(now, line, p));
    }

    /** Notes the time of the latest user activity. */
    public static void recordActivity() {
        lastEventTime = SystemClock.uptimeMillis();
    }

    /** Notes the time of the latest speech sent to the engine. */
    public static void logSpeech() {
        lastSpeechTime = SystemClock.uptimeMillis();
    }

    /**
     * Both values are in microseconds. A flushing speech request that took more than 250 ms in
     * the engine and the queue together is logged.
     */
    public static void recordSpeechTiming(long engineMs, long waitMs) {
        // Example: engineMs 200000 and waitMs 100000 give a total of 300, which is over 250, so
        // the line logged is "300 ms | speech | engine 200 ms, queue wait 100 ms".
        long total = (engineMs + waitMs) / 1000;
        if (total > 250) {
            appendLog(total + " ms | speech | engine " + engineMs / 1000 + " ms, queue wait " + waitMs / 1000 + " ms");
        }
    }
}
