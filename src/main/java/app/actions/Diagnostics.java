package app.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import base.LazyProvider;

import app.screenreader.util.AppUtils;

import text.StringUtils;
import text.TextUtils;

import java.io.File;

/**
 * Static log and stall-tracking state. Log writes are serialized on one background handler thread.
 */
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

    /**
     * Both are created lazily on first use, and the handler runs on this thread's looper.
     */
    public static final LazyProvider logThread = new LazyProvider(ServiceProvider.threadProvider);

    public static final LazyProvider logHandler = new LazyProvider(ServiceProvider.handlerProvider);

    public static String buildDeviceInfo(Context c) {
        String version;
        try {
            version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            version = "?";
        }
        // Uptime is in whole minutes; for example, 125000 ms gives 2 min.
        return "Sample Narrator " + version
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + ", " + Build.MANUFACTURER + " " + Build.MODEL
                + ", uptime " + (SystemClock.elapsedRealtime() / 60000) + " min";
    }

    /**
     * Returns false when there is no log, the log is blank, or no activity accepts the share.
     */
    public static boolean shareLog(Context context, String header) {
        String text = "";
        try {
            File file = Diagnostics.logFile;
            if (file != null && (file = file.exists() ? file : null) != null) {
                text = AppUtils.readText(file);
            }
        } catch (Throwable t) {
        }
        if (StringUtils.isBlank(text)) return false;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", "FSR stall log");
        // Only the last 200000 characters are sent, with the header placed before them.
        intent.putExtra("android.intent.extra.TEXT", header + "\n\n" + TextUtils.takeLast(text, 200000));
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, which lets a non-activity context start the
        // chooser.
        Intent chooser = Intent.createChooser(intent, null).addFlags(268435456);
        try {
            context.startActivity(chooser);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The time and last message are captured on the caller's thread, so the entry reflects the
     * moment of the call rather than the moment of the write.
     */
    public static void appendLog(String line) {
        CharSequence ts = lastMessage;
        final String p;
        if (ts != null) {
            p = ts.toString();
        } else {
            p = "";
        }

        long now = System.currentTimeMillis();
        ((Handler) logHandler.create()).post(new LogLineWriter(now, line, p));
    }
}
