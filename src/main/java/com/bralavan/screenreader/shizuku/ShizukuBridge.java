/*
 * Runs shell commands through a Shizuku user service. execCommand checks availability, binds
 * ShellService on demand and calls it over Binder. Binding is posted to the main looper as
 * DispatchTask kind 0, while the caller waits up to ten seconds on bindLatch, which
 * ShizukuServiceConnection counts down after storing the binder in shellService. After each call a
 * BackgroundTask of kind 0 is rescheduled for two minutes later to unbind, so the service stays
 * bound only while commands keep coming.
 */
package com.bralavan.screenreader.shizuku;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.bralavan.screenreader.R;

import kotlin.text.StringsKt;

import rikka.shizuku.Shizuku;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ShizukuBridge {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final BackgroundTask cleanupTask = new BackgroundTask(0);
    public static final ShizukuServiceConnection connection = new ShizukuServiceConnection();
    /**
     * Set from the context on each execCommand before any config is built, so newShellConfig names
     * this app's ShellService.
     */
    public static String packageName = "";
    /**
     * volatile because the connection writes it on the main thread and execCommand reads it on the
     * calling thread.
     */
    public static volatile IShellService shellService;
    public static volatile CountDownLatch bindLatch;

    public static final Shizuku.UserServiceArgs newShellConfig() {
        Shizuku.UserServiceArgs args = new Shizuku.UserServiceArgs(new ComponentName(packageName, ShellService.class.getName()));
        args.daemon(false);
        args.processNameSuffix("shell");
        args.tag("fsr_shell");
        args.debuggable(false);
        args.version(117);
        return args;
    }

    // Returns null when Shizuku is unavailable or the service could not be reached.
    public static final ExecResult execCommand(Context c, String cmd) throws InterruptedException {
        IShellService local;
        if (checkAvailability(c) == null) {
            String packageName_local = c.getPackageName();
            packageName = packageName_local;
            Handler handler = mainHandler;
            BackgroundTask cleanup = cleanupTask;
            // Cancels a pending unbind first so the service is not torn down while this command
            // uses it.
            handler.removeCallbacks(cleanup);
            ExecResult result = null;
            local = shellService;
            if (local == null) {
                CountDownLatch latch = new CountDownLatch(1);
                bindLatch = latch;
                handler.post(new DispatchTask(0, latch));
                latch.await(10L, TimeUnit.SECONDS);
                local = shellService;
                if (local == null) {
                    return null;
                }
            }
            try {
                // The service gets an 8000 ms limit; it reports -2 on timeout and -1 for a blank
                // command or a start failure.
                BaseBundle bundle = local.exec(cmd, 8000);
                int exitCode = bundle.getInt(ShellService.K_CODE, -1);
                String output = bundle.getString(ShellService.K_OUT);
                if (output == null) {
                    output = "";
                }
                result = new ExecResult(output, exitCode);
            } catch (Throwable th) {
                try {
                    // A failed call drops the cached binder so the next command rebinds, and the
                    // unbind is still rescheduled.
                    shellService = null;
                    return null;
                } finally {
                    mainHandler.postDelayed(cleanupTask, 120000L);
                }
            }
            handler.postDelayed(cleanup, 120000L);
            return result;
        }
        return null;
    }

    public static final boolean hasPermission() {
        boolean active;
        boolean binderAlive;
        try {
            IBinder binder = Shizuku.getBinder();
            binderAlive = binder != null && binder.pingBinder();
        } catch (Throwable t) {
            binderAlive = false;
        }
        try {
            if (binderAlive) {
                // When Shizuku is older than v11 the answer is false without any transaction.
                if (!Shizuku.isPreV11()) {
                    // Shizuku caches the answer, and once it is true no further transaction is
                    // made.
                    active = Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
                } else {
                    active = false;
                }
            } else {
                active = false;
            }
            return active;
        } catch (Throwable t) {
            return false;
        }
    }

    // Returns the message resource explaining why Shizuku can't be used, or null when it can.
    public static final Integer checkAvailability(Context c) {
        boolean active;
        try {
            c.getPackageManager().getPackageInfo("moe.shizuku.privileged.api", 0);
        } catch (Exception e) {
            return Integer.valueOf(R.string.shz_not_installed);
        }
        try {
            IBinder binder = Shizuku.getBinder();
            active = binder != null && binder.pingBinder();
        } catch (Throwable t) {
            active = false;
        }
        if (!active) {
            return Integer.valueOf(R.string.shz_not_running);
        }
        // Checks run in this order: not installed, not running, Shizuku.isPreV11() (too old), then
        // permission.
        return !Shizuku.isPreV11() ? !hasPermission() ? Integer.valueOf(R.string.shz_need_permission) : null : Integer.valueOf(R.string.shz_too_old);
    }

    // Wraps a value in single quotes for sh, escaping embedded quotes.
    public static final String shellQuote(String str) {
        // Example: it's becomes 'it'\''s', which closes the quote, adds an escaped quote and
        // reopens it.
        return "'" + StringsKt.replace(str, "'", "'\\''", false) + "'";
    }
}
