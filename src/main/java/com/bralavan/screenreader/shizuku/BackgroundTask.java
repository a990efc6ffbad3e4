/*
 * Runnable whose kind picks one of three small jobs, each of which swallows any Throwable so a
 * failure never escapes run. ShizukuBridge posts kind 0 as its delayed cleanup after commands.
 */
package com.bralavan.screenreader.shizuku;

import app.actions.Diagnostics;

import rikka.shizuku.Shizuku;

import java.io.File;

/**
 * kind 0 passes a fresh shell config to Shizuku.unbindUserService and clears shellService. kind 1 raises thread
 * priority, and any other kind deletes the diagnostic log.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;

    public BackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    Shizuku.unbindUserService(ShizukuBridge.newShellConfig(), ShizukuBridge.connection, true);
                } catch (Throwable th) {
                }
                // shellService is cleared even when unbinding throws, so the next execCommand
                // binds afresh.
                ShizukuBridge.shellService = null;
                return;
            case 1:
                try {
                    // This applies to whichever thread runs the task, since setThreadPriority(int)
                    // targets the calling thread.
                    android.os.Process.setThreadPriority(-16);
                } catch (Throwable th2) {
                }
                return;
            default:
                try {
                    File logFile = Diagnostics.logFile;
                    if (logFile != null) {
                        logFile.delete();
                    }
                } catch (Throwable th3) {
                }
                return;
        }
    }
}
