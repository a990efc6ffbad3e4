package com.bralavan.screenreader.shizuku;

import android.content.ComponentName;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.bralavan.screenreader.R;

import s.l_2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ShizukuBridge {
    /**
     * Binding and unbinding are posted to the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final BackgroundTask cleanupTask = new BackgroundTask(0);
    public static final ShizukuServiceConnection connection = new ShizukuServiceConnection();
    public static String packageName = "";
    public static volatile IShellService shellService;
    public static volatile CountDownLatch bindLatch;

    public static final v.d_2 newShellConfig() {
        // Uses packageName, so execCommand sets it before any config is built.
        v.d_2 args = new v.d_2(new ComponentName(packageName, ShellService.class.getName()));
        args.f = false;
        args.c = "shell";
        args.d = "fsr_shell";
        args.e = false;
        args.b = 117;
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
            // Cancels the pending idle unbind while a command runs. It is scheduled again
            // afterwards.
            handler.removeCallbacks(cleanup);
            ExecResult result = null;
            local = shellService;
            if (local == null) {
                CountDownLatch latch = new CountDownLatch(1);
                // The latch is published before posting so the connection callback can release it.
                bindLatch = latch;
                handler.post(new DispatchTask(0, latch));
                // Waits at most 10 s. A timeout leaves shellService null and returns null.
                latch.await(10L, TimeUnit.SECONDS);
                local = shellService;
                if (local == null) {
                    return null;
                }
            }
            try {
                // The service gets an 8000 ms timeout for each command.
                BaseBundle bundle = local.exec(cmd, 8000);
                // -1 when the bundle carries no code.
                int exitCode = bundle.getInt(ShellService.K_CODE, -1);
                String output = bundle.getString(ShellService.K_OUT);
                if (output == null) {
                    output = "";
                }
                result = new ExecResult(output, exitCode);
            } catch (Throwable th) {
                try {
                    // A failed call drops the service so the next command binds again. The unbind
                    // is still scheduled.
                    shellService = null;
                    return null;
                } finally {
                    mainHandler.postDelayed(cleanupTask, 120000L);
                }
            }
            // The service is unbound after 120000 ms (2 minutes) with no command.
            handler.postDelayed(cleanup, 120000L);
            return result;
        }
        return null;
    }

    public static final boolean hasPermission() {
        boolean active;
        boolean binderAlive;
        try {
            IBinder binder = v.e_2.a;
            binderAlive = binder != null && binder.pingBinder();
        } catch (Throwable t) {
            binderAlive = false;
        }
        try {
            if (binderAlive) {
                // When v.e_2.e is set the answer is false without any transaction.
                if (!v.e_2.e) {
                    if (!v.e_2.c) {
                        u.c_2 service = v.e_2.d();
                        u.a_2 proxy = (u.a_2) service;
                        Parcel _data = Parcel.obtain();
                        Parcel _reply = Parcel.obtain();
                        try {
                            _data.writeInterfaceToken("moe.shizuku.server.IShizukuService");
                            if (!proxy.a.transact(16, _data, _reply, 0)) {
                                int ignored = u.b_2.a;
                            }
                            _reply.readException();
                            int _result = _reply.readInt();
                            active = _result != 0;
                            _reply.recycle();
                            _data.recycle();
                            // The answer is cached in v.e_2.c, and once it is true no further
                            // transaction is made.
                            v.e_2.c = active;
                        } catch (Throwable th) {
                            _reply.recycle();
                            _data.recycle();
                            throw th;
                        }
                    } else {
                        active = v.e_2.c;
                    }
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
            IBinder binder = v.e_2.a;
            active = binder != null && binder.pingBinder();
        } catch (Throwable t) {
            active = false;
        }
        if (!active) {
            return Integer.valueOf(R.string.shz_not_running);
        }
        // Checks run in this order: not installed, not running, v.e_2.e (too old), then
        // permission.
        return !v.e_2.e ? !hasPermission() ? Integer.valueOf(R.string.shz_need_permission) : null : Integer.valueOf(R.string.shz_too_old);
    }

    // Wraps a value in single quotes for sh, escaping embedded quotes.
    public static final String shellQuote(String str) {
        // it's becomes 'it'\''s', which sh reads back as the original text.
        return "'" + l_2.y(str, "'", "'\\''") + "'";
    }
}
