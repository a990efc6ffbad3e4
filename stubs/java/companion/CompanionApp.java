// Stand-in for the companion app com.gesturecommander.app, a host program that is not part of this
// project: its rules provider (content://com.gesturecommander.app.interop/rules) and its receivers
// for RUN_RULE and TOGGLE_LIVE, which answer with result codes. install() puts it on the Robolectric
// device; the start and the tests call it.
package companion;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.android.controller.ContentProviderController;

import java.util.ArrayList;
import java.util.List;

public final class CompanionApp {
    public static final String PKG = "com.gesturecommander.app";
    public static final String LINK = "com.bralavan.permission.LINK";

    /** The user's rules: {id, name, enabled}. */
    public final List<Object[]> rules = new ArrayList<>();
    /** Ids of the rules run, in order. */
    public final List<Long> ran = new ArrayList<>();
    public boolean live;
    /** A frozen process takes broadcasts but does not answer them. */
    public boolean frozen;

    /**
     * Installs the companion on the device of context c: its package (with versionName and
     * versionCode, holding the LINK permission when linked), launcher, rules provider and receivers.
     */
    public static CompanionApp install(Context c, String versionName, long versionCode, boolean linked) {
        CompanionApp app = new CompanionApp();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        if (linked) {
            info.requestedPermissions = new String[]{LINK};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(c.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(PKG, PKG + ".MainActivity");
        shadowOf(c.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(main, launcher);
        ContentProviderController.of(new Rules(app)).create(PKG + ".interop");
        // Senders must hold LINK, as the app's broadcasts require of their receivers.
        c.registerReceiver(new Receiver(app), new IntentFilter(PKG + ".action.RUN_RULE"), LINK, null, Context.RECEIVER_EXPORTED);
        c.registerReceiver(new Receiver(app), new IntentFilter(PKG + ".action.TOGGLE_LIVE"), LINK, null, Context.RECEIVER_EXPORTED);
        return app;
    }

    /** Adds a rule and returns its id. */
    public long addRule(String name, boolean enabled) {
        long id = rules.size() + 1;
        rules.add(new Object[]{id, name, enabled ? 1 : 0});
        return id;
    }

    /** content://com.gesturecommander.app.interop/rules: _id, name, enabled. */
    public static final class Rules extends ContentProvider {
        private final CompanionApp app;

        Rules(CompanionApp app) {
            this.app = app;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (!"rules".equals(uri.getLastPathSegment())) return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "enabled"});
            for (Object[] rule : app.rules) cursor.addRow(rule);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** RUN_RULE answers 1 when it ran the enabled rule rule_id, 4 when there is none; TOGGLE_LIVE flips live mode and answers 1. */
    static final class Receiver extends BroadcastReceiver {
        private final CompanionApp app;
        private final List<PendingResult> held = new ArrayList<>();

        Receiver(CompanionApp app) {
            this.app = app;
        }

        @Override
        public void onReceive(Context c, Intent i) {
            if (app.frozen) {
                held.add(goAsync());
                return;
            }
            if (i.getAction().endsWith(".TOGGLE_LIVE")) {
                app.live = !app.live;
                setResultCode(1);
                return;
            }
            long id = i.getLongExtra("rule_id", -1);
            for (Object[] rule : app.rules) {
                if ((Long) rule[0] == id && (Integer) rule[2] == 1) {
                    app.ran.add(id);
                    setResultCode(1);
                    return;
                }
            }
            setResultCode(4);
        }
    }
}
