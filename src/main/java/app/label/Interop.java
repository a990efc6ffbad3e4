/*
 * Looks up which of two hard-coded companion packages are installed and returns each one found as
 * an InstalledApp carrying its version name. Also holds the main-thread Handler that the
 * receivers, timeouts and senders in this package share for scheduling.
 */
package app.label;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public abstract class Interop {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Returns the companion apps that are installed, with their version names. */
    public static ArrayList listInteropApps(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        Iterable<String> packages = CollectionsKt.listOf(new String[]{"com.gesturecommander.app", "com.gesturecommander.app.lite"});
        ArrayList apps = new ArrayList();
        for (String pkg : packages) {
            InstalledApp installed = null;
            try {
                // getPackageInfo throws for a package that is not installed, and the empty catch
                // then leaves that package out of the result.
                String versionName = c.getPackageManager().getPackageInfo(pkg, 0).versionName;
                if (versionName == null) {
                    versionName = "";
                }
                // Only the first listed package is flagged as the main app, and a null version
                // name has already become an empty string.
                installed = new InstalledApp(pkg, versionName, Intrinsics.areEqual(pkg, "com.gesturecommander.app"));
            } catch (Exception e) {
            }
            if (installed != null) {
                apps.add(installed);
            }
        }
        return apps;
    }
}
