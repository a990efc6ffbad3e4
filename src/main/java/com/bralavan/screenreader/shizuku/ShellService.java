/*
 * Shizuku user-service implementation that runs a command through /system/bin/sh -c. It returns a
 * Bundle holding the exit code under "code" and merged stdout and stderr under "out". exec starts
 * the process, reads its output on a daemon thread through readOutput, waits a bounded time, then
 * copies the shared StringBuilder under its lock. destroy ends the whole service process.
 */
package com.bralavan.screenreader.shizuku;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

// Shizuku user-service body: runs shell commands on behalf of the app.
public final class ShellService extends IShellService.Stub {
    public static final String K_CODE = "code";
    public static final String K_OUT = "out";
    private static final String SH = "/system/bin/sh";
    public static final ShellServiceCompanion Companion = new ShellServiceCompanion();

    @Override
    public void destroy() {
        System.exit(0);
    }

    @Override
    public Bundle exec(String cmd, int timeoutMs) {
        Process p;
        Thread collector;
        int code;
        StringBuilder output = new StringBuilder();
        Bundle out = new Bundle();
        // A null or blank command returns only code -1 with no output.
        if (cmd != null && !StringsKt.isBlank(cmd)) {
            try {
                p = new ProcessBuilder(new String[]{SH, "-c", cmd}).redirectErrorStream(true).start();
            } catch (Exception e) {
                out.putInt(K_CODE, -1);
                String str = e.getMessage();
                if (str == null) {
                    str = "";
                }
                out.putString(K_OUT, str);
                return out;
            }
            // Output is drained on a separate thread so that a process filling its pipe does not
            // stall while exec waits for it.
            Thread thread = new Thread(() -> readOutput(p, output));
            thread.setDaemon(true);
            collector = thread;
            boolean ok = false;
            collector.start();
            try {
                // The timeout is clamped to 500–30000 ms, so execCommand's 8000 is used as is
                // while 100 would wait 500. An interrupt leaves ok false, and it is then reported
                // like a timeout.
                ok = p.waitFor(RangesKt.coerceIn(timeoutMs, 500, 30000), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e2) {
            }
            if (ok) {
                code = p.exitValue();
            } else {
                try {
                    p.destroy();
                } catch (Exception e3) {
                }
                // timed out
                code = -2;
            }
            try {
                // Waits at most 300 ms for the reader, so output still arriving after that is not
                // returned.
                collector.join(300);
            } catch (Exception e4) {
            }
            out.putInt(K_CODE, code);
            // Locks the same StringBuilder the reader appends under, so the copy never sees a
            // half-written chunk.
            synchronized (output) {
                out.putString(K_OUT, output.toString());
            }
            return out;
        }
        out.putInt(K_CODE, -1);
        return out;
    }

    // Collects the process output, keeping at most 8192 characters.
    public static void readOutput(Process process, StringBuilder out) {
        try {
            final BufferedReader buffered = new BufferedReader(new InputStreamReader(process.getInputStream()));
            Throwable failure = null;
            try {
                char[] chunk = new char[1024];
                while (true) {
                    int read = buffered.read(chunk);
                    if (read < 0) {
                        break;
                    }
                    synchronized (out) {
                        if (out.length() < 8192) {
                            // Appends only what fits under the cap. With 8000 characters held and
                            // 1024 read, 192 are kept and the rest is dropped, yet reading goes on
                            // to drain the pipe.
                            out.append(chunk, 0, Math.min(read, 8192 - out.length()));
                        }
                    }
                }
            } catch (Throwable th) {
                failure = th;
                throw th;
            } finally {
                // Closing the reader also closes the process's input stream, and any read failure
                // is swallowed by the outer catch.
                CloseableKt.closeFinally(buffered, failure);
            }
        } catch (Exception e) {
        }
    }
}
