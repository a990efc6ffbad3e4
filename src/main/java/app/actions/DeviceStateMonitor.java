/*
 * Reports device state to the core: lock-screen flags, the local minute of the day, and readings
 * from the gravity and hinge sensors. refreshState pushes the keyguard flags, then registers or
 * unregisters sensors depending on whether the core is ready and uses them. registerReceivers
 * hooks the clock broadcasts to the shared receiver and sends the current minute, and shutdown
 * undoes both. The registered flag mirrors whether this object is a sensor listener, so register
 * and unregister calls happen only when that state changes.
 */
package app.actions;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.bralavan.screenreader.core.Core;

import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceStateMonitor implements SensorEventListener {

    public final Context context;
    /**
     * Starts at -1, which is outside 0..1439, so the first minute computed always passes the
     * duplicate check and gets sent.
     */
    public volatile int lastMinute;
    /**
     * True while this object is registered with the sensor manager. updateSensorRegistration
     * compares against it to skip repeated register or unregister calls.
     */
    public boolean registered;
    public final EventReceiver task;
    public final SensorManager sensorManager;
    public final KeyguardManager keyguardManager;

    public DeviceStateMonitor(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        this.context = c;
        this.keyguardManager = c.getSystemService(KeyguardManager.class);
        this.sensorManager = c.getSystemService(SensorManager.class);
        // Broadcast receiver bound to this monitor; it is registered in registerReceivers and
        // removed in shutdown.
        this.task = new EventReceiver(0, this);
        this.lastMinute = -1;
    }

    public final void refreshState() {
        KeyguardManager keyguard = this.keyguardManager;
        DeviceStateMonitor self = this;
        // If a keyguard query throws, the remaining flags are skipped, but sensor registration
        // below still runs.
        try {
            Core.setState(1, keyguard.isKeyguardLocked() ? 1 : 0, null);
            Core.setState(2, keyguard.isKeyguardSecure() ? 1 : 0, null);
            Core.setState(3, keyguard.isDeviceLocked() ? 1 : 0, null);
        } catch (Throwable error) {
            // keyguard state is reported on a best-effort basis
        }

        self.updateSensorRegistration();
    }

    public final void updateSensorRegistration() {
        Core core = Core.INSTANCE;
        DeviceStateMonitor self = this;
        boolean shouldRegister = core.getReady() && Core.usesSensors();
        // When the desired state already matches the current one, there is nothing to register or
        // unregister.
        if (shouldRegister == self.registered) {
            return;
        }
        self.registered = shouldRegister;
        SensorManager manager = self.sensorManager;
        if (shouldRegister) {
            // gravity sensor, falling back to the accelerometer
            Sensor sensor = manager.getDefaultSensor(9);
            if (sensor != null) {
                // Rate 3 is the platform's normal sensor delay.
                manager.registerListener(self, sensor, 3);
            } else {
                Sensor fallback = manager.getDefaultSensor(1);
                if (fallback != null) {
                    manager.registerListener(self, fallback, 3);
                }
            }
            // hinge angle sensor
            Sensor hingeSensor = manager.getDefaultSensor(36);
            if (hingeSensor != null) {
                manager.registerListener(self, hingeSensor, 3);
            }
        } else {
            // One call removes this listener from every sensor it was registered on, both the
            // motion sensor and the hinge.
            manager.unregisterListener(self);
        }
    }

    public final void updateMinuteOfDay() {
        DeviceStateMonitor self = this;
        long now = System.currentTimeMillis();
        // Adds the zone offset to UTC milliseconds and takes the remainder of a 86,400,000 ms day.
        // For example, 13:05 local time is 47,100,000 ms, which gives minute 785.
        int localMs = (int) ((TimeZone.getDefault().getOffset(now) + now) % 86400000);
        int minute = localMs / 60000;
        // A time or zone change can land in the same minute as a tick, so only a changed minute is
        // sent.
        if (minute == self.lastMinute) {
            return;
        }
        self.lastMinute = minute;
        Core.setState(7, minute, null);
    }

    @Override
    public final void onSensorChanged(SensorEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        // Hinge events carry the angle in values[0], truncated to an int. Every other registered
        // sensor is gravity or accelerometer and sends three axes.
        if (e.sensor.getType() == 36) {
            Core.setState(10, (int) e.values[0], null);
        } else {
            float[] v = e.values;
            Core.gravity(v[0], v[1], v[2]);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {
    }

    /** Adds the clock broadcasts to task, which the service has already registered for screen and power. */
    public final void registerReceivers() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(this.task, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this.task, filter);
        }
        // Sends the current minute right away instead of waiting up to a minute for the first
        // tick.
        updateMinuteOfDay();
    }

    public final void shutdown() {
        // Unregistering a receiver that was never registered throws, so the error is swallowed to
        // let sensor cleanup still run.
        try {
            this.context.unregisterReceiver(this.task);
        } catch (Throwable ignored) {
        }
        this.sensorManager.unregisterListener(this);
        // Reset so a later updateSensorRegistration sees a change and registers again.
        this.registered = false;
    }
}
