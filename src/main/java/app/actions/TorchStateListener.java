/*
 * Mirrors torch state into DeviceActionRunner.torchOn, reacting only to callbacks for the camera
 * id the runner stored in torchCameraId and ignoring every other camera.
 */
package app.actions;

import android.hardware.camera2.CameraManager;

public final class TorchStateListener extends CameraManager.TorchCallback {
    public final DeviceActionRunner owner;

    public TorchStateListener(DeviceActionRunner deviceActionRunner) {
        this.owner = deviceActionRunner;
    }

    @Override
    public final void onTorchModeChanged(String cameraId, boolean enabled) {
        DeviceActionRunner runner = this.owner;
        // equals is called on cameraId, so a null torchCameraId never matches.
        if (cameraId.equals(runner.torchCameraId)) {
            runner.torchOn = enabled;
        }
    }
}
