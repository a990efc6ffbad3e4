/*
 * Packs several small Kotlin lambdas into one class, selected by kind. The no-argument form
 * supplies lazy values: a started log HandlerThread, a Handler on that thread's looper, the
 * Choreographer, or Unit. The one-argument form turns a Boolean into lists of shell commands for
 * location or Do Not Disturb. Diagnostics builds its lazy log thread and handler from
 * threadProvider and handlerProvider.
 */
package app.actions;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Choreographer;

import app.screenreader.util.AppUtils;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class ServiceProvider extends Lambda implements Function1, Function0 {
    public final static ServiceProvider locationSetter = new ServiceProvider(0);
    public final static ServiceProvider dndSetter = new ServiceProvider(1);
    public final static ServiceProvider sharedProvider = new ServiceProvider(2);
    public final static ServiceProvider choreographerProvider = new ServiceProvider(3);
    public final static ServiceProvider handlerProvider = new ServiceProvider(4);
    public final static ServiceProvider threadProvider = new ServiceProvider(5);
    public final int kind;
    public ServiceProvider(int i) {
        super(1);
        this.kind = i;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            // Every kind not matched below, including 5 for threadProvider, starts a new thread
            // named "fsr-log"; kinds 0 and 1 would land here too.
            default:
                HandlerThread handlerThread = new HandlerThread("fsr-log", 10);
                handlerThread.start();
                return handlerThread;
            case 2:
                return Unit.INSTANCE;
            case 3:
                // Choreographer.getInstance returns the instance for the calling thread's looper,
                // so this value is bound to whichever thread first reads it.
                return Choreographer.getInstance();
            case 4:
                // Reading Diagnostics.logThread forces that thread to start before the handler
                // binds to its looper.
                return new Handler(((HandlerThread) Diagnostics.logThread.getValue()).getLooper());
        }
    }

    // Maps an on/off flag to the shell commands that toggle location or Do Not Disturb.
    @Override
    public Object invoke(Object o) {
        switch (this.kind) {
            // The default case covers kind 1, dndSetter: true gives two commands, set_dnd priority
            // and then set_dnd on, while false gives a single set_dnd off command.
            default:
                return ((Boolean) o).booleanValue() ? CollectionsKt.listOf(new String[]{"cmd notification set_dnd priority", "cmd notification set_dnd on"}) : AppUtils.listOf("cmd notification set_dnd off");
            case 0:
                boolean booleanValue = ((Boolean) o).booleanValue();
                StringBuilder sb = new StringBuilder();
                // API 31 and later use the location command with true or false; older versions
                // write location_mode 3 for on and 0 for off.
                if (Build.VERSION.SDK_INT >= 31) {
                    sb.append("cmd location set-location-enabled ");
                    sb.append(booleanValue);
                } else {
                    int i = booleanValue ? 3 : 0;
                    sb.append("settings put secure location_mode ");
                    sb.append(i);
                }
                return AppUtils.listOf(sb.toString());
        }

    }

}
