// Plain stand-in for the Shizuku server (a host program, the "moe.shizuku.privileged.api" app's binder): answers ping,
// version, the permission check and request, and adds or removes the app's user service in this same process.
// The user service it runs is DeviceShell, the app's ShellService as it would run on the device (see there).
package shizukustandin;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

public final class ShizukuServer extends IShizukuService.Stub {
    public static final String PACKAGE = "moe.shizuku.privileged.api";
    private final Context context;
    private final Map<String, IBinder> userServices = new HashMap<>();
    private IShizukuApplication application;
    /** whether the user has allowed the app; a request is allowed as the user would tap Allow */
    public boolean granted;

    public ShizukuServer(Context context, boolean granted) {
        this.context = context;
        this.granted = granted;
    }

    @Override
    public int getVersion() {
        return 13;
    }

    @Override
    public int getUid() {
        return 2000;
    }

    @Override
    public int checkPermission(String permission) {
        return context.checkPermission(permission, Process.myPid(), 2000);
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        // Shizuku's server starts the process under its own uid, while this stub always throws.
        throw new UnsupportedOperationException("newProcess");
    }

    @Override
    public String getSELinuxContext() {
        return "u:r:shell:s0";
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        // Java system properties are read here, not the Android system properties that Shizuku's
        // server reads; setSystemProperty likewise writes only Java's.
        return System.getProperty(name, defaultValue);
    }

    @Override
    public void setSystemProperty(String name, String value) {
        System.setProperty(name, value);
    }

    @Override
    public int addUserService(IShizukuServiceConnection conn, Bundle args) throws android.os.RemoteException {
        ComponentName component = args.getParcelable("shizuku:user-service-arg-component");
        String tag = args.getString("shizuku:user-service-arg-tag", component.getClassName());
        IBinder service = userServices.get(tag);
        if (service == null) {
            try {
                Class.forName(component.getClassName());
            } catch (ClassNotFoundException e) {
                return -1;
            }
            // Any component class that can be loaded gets a DeviceShell in this process, not an
            // instance of that class in a new process as Shizuku's server starts.
            service = new DeviceShell(context);
            userServices.put(tag, service);
        }
        conn.connected(service);
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection conn, Bundle args) throws android.os.RemoteException {
        ComponentName component = args.getParcelable("shizuku:user-service-arg-component");
        // The user service's own process would end here; in this one process it is only forgotten.
        if (userServices.remove(args.getString("shizuku:user-service-arg-tag", component.getClassName())) != null) {
            conn.died();
        }
        return 0;
    }

    @Override
    public void requestPermission(int requestCode) throws android.os.RemoteException {
        // The request is granted at once with no confirmation dialog, whereas Shizuku asks the
        // user.
        granted = true;
        Bundle reply = new Bundle();
        reply.putBoolean("shizuku:request-permission-reply-allowed", true);
        if (application != null) {
            application.dispatchRequestPermissionResult(requestCode, reply);
        }
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    @Override
    public void attachApplication(IShizukuApplication app, Bundle args) throws android.os.RemoteException {
        application = app;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", 2000);
        reply.putInt("shizuku:attach-reply-version", 13);
        reply.putInt("shizuku:attach-reply-patch-version", 5);
        reply.putString("shizuku:attach-reply-secontext", getSELinuxContext());
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false);
        app.bindApplication(reply);
    }

    @Override
    public void exit() {
    }

    @Override
    public void attachUserService(IBinder binder, Bundle args) {
    }

    @Override
    public void dispatchPackageChanged(android.content.Intent intent) {
    }

    @Override
    public boolean isHidden(int uid) {
        return false;
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        return granted ? 2 & mask : 0;
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
    }
}
