/*
 * Immutable record of an installed companion package, its version name, and whether it is the main
 * rather than the secondary app.
 */
package app.label;

import kotlin.jvm.internal.Intrinsics;

public final class InstalledApp {
    public final boolean isMainApp;
    public final String pkg;
    public final String versionName;

    public InstalledApp(String pkg, String versionName, boolean isMainApp) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        this.pkg = pkg;
        this.versionName = versionName;
        this.isMainApp = isMainApp;
    }
}
