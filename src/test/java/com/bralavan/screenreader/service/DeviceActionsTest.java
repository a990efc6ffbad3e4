/*
 * Tests the core's device actions as the connected service carries them out, checking the Android
 * state they leave behind and what they speak. act hands one action to the core, waits for the
 * action thread to finish while settling the main side, and returns only the speech that was new.
 * Harness.installShizuku decides whether the shell route is available and permitted; without it,
 * actions that need it speak a reason instead. Expected speech is built from the app's own string
 * resources, so the tests keep working when the wording changes.
 */
package com.bralavan.screenreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;
import com.bralavan.screenreader.ui.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Device actions (the core's ACTION effect) carried out by the connected service, and the Shizuku screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest extends Screens {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReaderService service;

    @Before
    public void start() {
        service = Harness.connect();
    }

    /** Runs an action through the core as a gesture would, until the action thread is done; what was said. */
    private List<String> act(String json) throws Exception {
        // The spoken list only grows, so its size before the action marks where this action's
        // speech begins.
        int before = Harness.spoken().size();
        Core.run(json, false);
        CountDownLatch done = new CountDownLatch(1);
        // The marker is posted after the action on the same handler, so it counts down only once
        // the action has finished.
        service.gestureHelper.handler.post(done::countDown);
        // The action thread may wait for the main thread (Shizuku binds there), so both are run until it is done.
        // Counted, not clocked (the sandbox clock stands still): at least a minute for a slow machine.
        for (int i = 0; !done.await(10, TimeUnit.MILLISECONDS); i++) {
            assertTrue("the action thread is still busy", i < 6000);
            Harness.settle(service);
        }
        // A last settle speaks whatever the action's final step queued on the main side.
        Harness.settle(service);
        List<String> said = Harness.spoken();
        return new ArrayList<>(said.subList(before, said.size()));
    }

    private String str(int id, Object... args) {
        return app.getString(id, args);
    }

    /** What the service says when the action turned name on or off (state). */
    private List<String> said(int state, int name) {
        // Formats the state string with the resolved name, for example act_state_off with the
        // Wi-Fi name.
        return List.of(str(state, str(name)));
    }

    @Test
    public void togglesReadStateApplyItThroughShizukuAndSayIt() throws Exception {
        Harness.installShizuku(true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Both the NFC hardware and the package feature are set so the NFC action finds an
        // adapter.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        // Wi-Fi starts on here, so a toggle turns it off.
        assertEquals(said(R.string.act_state_off, R.string.a_net_wifi), act("{\"type\":\"NET_WIFI\",\"mode\":\"TOGGLE\"}"));
        assertTrue(!app.getSystemService(WifiManager.class).isWifiEnabled());
        assertEquals(said(R.string.act_state_on, R.string.a_sys_bluetooth), act("{\"type\":\"SYS_BLUETOOTH\",\"mode\":\"ON\"}"));
        assertTrue(app.getSystemService(BluetoothManager.class).getAdapter().isEnabled());
        assertEquals(said(R.string.act_state_on, R.string.a_net_airplane), act("{\"type\":\"NET_AIRPLANE\",\"mode\":\"TOGGLE\"}"));
        // Airplane mode was off, so the toggle writes 1.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "airplane_mode_on", 0));
        assertEquals(said(R.string.act_state_on, R.string.a_net_nfc), act("{\"type\":\"NET_NFC\",\"mode\":\"ON\"}"));
        assertTrue(NfcAdapter.getDefaultAdapter(app).isEnabled());
        assertEquals(said(R.string.act_state_off, R.string.a_net_location), act("{\"type\":\"NET_LOCATION\",\"mode\":\"OFF\"}"));
        assertTrue(!app.getSystemService(LocationManager.class).isLocationEnabled());
        assertEquals(said(R.string.act_state_on, R.string.a_sys_mobile_data), act("{\"type\":\"SYS_MOBILE_DATA\",\"mode\":\"TOGGLE\"}"));
        // Mobile data toggles from off to on, stored as 1.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "mobile_data", 0));
        assertEquals(said(R.string.act_state_on, R.string.a_sys_dnd), act("{\"type\":\"SYS_DND\",\"mode\":\"TOGGLE\"}"));
        // Turning Do Not Disturb on sets the priority interruption filter.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, app.getSystemService(NotificationManager.class).getCurrentInterruptionFilter());
        // Robolectric's Wi-Fi has no soft access point, so starting the hotspot fails and says so.
        assertEquals(List.of(str(R.string.act_failed)), act("{\"type\":\"SYS_HOTSPOT\",\"mode\":\"ON\"}"));
    }

    @Test
    public void toggleWithoutShizukuSaysWhy() throws Exception {
        // With Shizuku not installed at all, the toggle speaks that rather than acting.
        assertEquals(List.of(str(R.string.shz_not_installed)), act("{\"type\":\"NET_WIFI\",\"mode\":\"ON\"}"));
    }

    @Test
    public void flashlightTurnsOn() throws Exception {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", cc);
        // The service looks for the flashlight when it connects.
        service = Harness.connect();
        assertEquals(said(R.string.act_state_on, R.string.a_flashlight), act("{\"type\":\"TOGGLE_FLASHLIGHT\",\"mode\":\"TOGGLE\"}"));
        // The torch is turned on for camera "0", the only camera registered.
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
    }

    @Test
    public void ringerGoesToVibrate() throws Exception {
        act("{\"type\":\"SOUND_RINGER\",\"mode\":\"VIBRATE\"}");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, app.getSystemService(AudioManager.class).getRingerMode());
    }

    @Test
    public void volumeSetsThatStream() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        act("{\"type\":\"SOUND_VOLUME\",\"mode\":\"ALARM\",\"extra\":\"SET\",\"value\":100}");
        // A value of 100 with SET puts the alarm stream at its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void vibrates() throws Exception {
        act("{\"type\":\"SOUND_VIBRATE\",\"value\":500}");
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
    }

    @Test
    public void lockScreenshotAndGlobalActionsArePerformed() throws Exception {
        act("{\"type\":\"SYS_LOCK\"}");
        act("{\"type\":\"SYS_SCREENSHOT\"}");
        act("{\"type\":\"UI_GLOBAL\",\"mode\":\"HOME\"}");
        // One global action per request, in the order they were run.
        assertEquals(List.of(8, 9, 2), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void screenOffGoesThroughTheShell() throws Exception {
        Harness.installShizuku(true);
        // Nothing is spoken on success; the screen-off broadcast is the last one sent.
        assertEquals(List.of(), act("{\"type\":\"SYS_SCREEN_OFF\"}"));
        assertEquals(Intent.ACTION_SCREEN_OFF, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void brightnessIsStored() throws Exception {
        Harness.installShizuku(true);
        act("{\"type\":\"SYS_BRIGHTNESS\",\"value\":50}");
        // A value of 50 is stored as brightness 127, and the mode is set to 0 so automatic
        // brightness does not replace it.
        assertEquals(127, Settings.System.getInt(app.getContentResolver(), "screen_brightness", -1));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "screen_brightness_mode", -1));
    }

    @Test
    public void settingIsPut() throws Exception {
        Harness.installShizuku(true);
        // param holds the namespace and key separated by a space; extra holds the value.
        act("{\"type\":\"SYS_SETTING\",\"param\":\"global stay_on_while_plugged_in\",\"extra\":\"3\"}");
        assertEquals("3", Settings.Global.getString(app.getContentResolver(), "stay_on_while_plugged_in"));
    }

    @Test
    public void accessibilityServiceIsSwitchedOn() throws Exception {
        Harness.installShizuku(true);
        List<String> said = act("{\"type\":\"SYS_A11Y_SERVICE\",\"param\":\"com.example.keys/.KeyService\",\"mode\":\"ON\"}");
        assertEquals("com.example.keys/.KeyService", Settings.Secure.getString(app.getContentResolver(), "enabled_accessibility_services"));
        assertEquals(1, said.size());
        // Only the end of the speech is fixed: the state string formatted with an empty name,
        // after whatever name the service puts first.
        assertTrue(said.get(0), said.get(0).endsWith(str(R.string.act_state_on, "")));
    }

    @Test
    public void forceStopStopsThePackage() throws Exception {
        Harness.installShizuku(true);
        act("{\"type\":\"SYS_FORCE_STOP\",\"param\":\"com.example.game\"}");
        assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isPackageForceStopped("com.example.game"));
    }

    @Test
    public void shellCommandSpeaksItsOutput() throws Exception {
        Harness.installShizuku(true);
        // The output is trimmed because the shell's echo ends with a line break.
        assertEquals(List.of("hello"), act("{\"type\":\"SYS_SHELL\",\"param\":\"echo hello\"}").stream().map(String::trim).toList());
    }

    @Test
    public void opensAnApp() throws Exception {
        Harness.installShizuku(true);
        // The package opened is the one installShizuku put on the device.
        act("{\"type\":\"OPEN_APP\",\"param\":\"moe.shizuku.privileged.api\"}");
        assertEquals("moe.shizuku.privileged.api", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // An uninstalled package speaks act_app_missing.
        assertEquals(List.of(str(R.string.act_app_missing)), act("{\"type\":\"OPEN_APP\",\"param\":\"com.example.none\"}"));
    }

    @Test
    public void startsACustomIntent() throws Exception {
        // The param is an intent URI; its action and string extra reach the started activity.
        act("{\"type\":\"CUSTOM_INTENT\",\"param\":\"intent:#Intent;action=android.intent.action.VIEW;S.note=hi;end\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("hi", started.getStringExtra("note"));
    }

    @Test
    public void dialsANumber() throws Exception {
        act("{\"type\":\"DIAL_NUMBER\",\"param\":\"*100#\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        // The number stays intact, including * and #, as the scheme-specific part of the data.
        assertEquals("*100#", started.getData().getSchemeSpecificPart());
    }

    @Test
    public void videoSearchWithoutTheAppGoesToTheWeb() throws Exception {
        // Parts split by " | " are spoken joined by a space and searched on the web joined by +.
        assertEquals(List.of(str(R.string.yt_web, "cats piano")), act("{\"type\":\"YT_PLAY\",\"param\":\"cats | piano\"}"));
        assertEquals("https://www.youtube.com/results?search_query=cats+piano", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(List.of(str(R.string.yt_web, "cats")), act("{\"type\":\"YT_PLAY\",\"param\":\"cats\"}"));
    }

    @Test
    public void videoSearchOpensTheAppAndPlaysTheFirstResult() throws Exception {
        installApp("com.google.android.youtube", "YouTube");
        // An empty query speaks the yt_type prompt and still sends a search aimed at the installed
        // app.
        assertEquals(List.of(str(R.string.yt_type)), act("{\"type\":\"YT_PLAY\",\"param\":\"\"}"));
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("com.google.android.youtube", search.getPackage());
    }

    @Test
    public void postsANotification() throws Exception {
        act("{\"type\":\"NOTIF_SHOW\",\"param\":\"Take a break\",\"extra\":\"Reminder\"}");
        // The notification is posted under id 8, with extra as its title and param as its text.
        android.app.Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8);
        assertEquals("Reminder", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Take a break", n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void stallLogShareWithNoLogSaysSo() throws Exception {
        assertEquals(List.of(str(R.string.stall_empty)), act("{\"type\":\"STALL_LOG_SHARE\"}"));
    }

    @Test
    public void opensTheSettingsScreen() throws Exception {
        act("{\"type\":\"READER_OPEN_SETTINGS\"}");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickByTextClicksTheControlOfThatLabelOrSaysItIsNotOnScreen() throws Exception {
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setClickable(true);
        AccessibilityNodeInfo label = AccessibilityNodeInfo.obtain();
        label.setText("Send message");
        // The root has an empty child and the button, and the label is the button's child.
        shadowOf(service).setRootInActiveWindow(Harness.withChildren(AccessibilityNodeInfo.obtain(), Harness.withChildren(button, label)));
        // The label itself cannot be clicked, so its clickable parent is.
        assertEquals(List.of(), act("{\"type\":\"UI_INTERACTION\",\"param\":\"send\"}"));
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).getPerformedActions());
        // A missing label speaks act_not_found with the text as given.
        assertEquals(List.of(str(R.string.act_not_found, "Cancel")), act("{\"type\":\"UI_INTERACTION\",\"param\":\"Cancel\"}"));
    }

    @Test
    public void swipesUp() throws Exception {
        act("{\"type\":\"UI_SWIPE\",\"mode\":\"UP\"}");
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
    }

    @Test
    public void callsAreAnsweredAndEnded() throws Exception {
        Harness.installShizuku(true);
        // The keys go through the shell; a failure would be spoken.
        assertEquals(List.of(), act("{\"type\":\"CALL_ANSWER\"}"));
        assertEquals(List.of(), act("{\"type\":\"CALL_END\"}"));
        assertEquals(List.of(), act("{\"type\":\"CALL_REJECT\"}"));
        // Installed but without permission, the call action speaks the permission request.
        Harness.installShizuku(false);
        assertEquals(List.of(str(R.string.shz_need_permission)), act("{\"type\":\"CALL_END\"}"));
    }

    @Test
    public void showsAToast() throws Exception {
        act("{\"type\":\"SHOW_TOAST\",\"param\":\"Hello there\"}");
        assertEquals("Hello there", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shizukuScreenAsksForPermissionAndOpensShizuku() throws Exception {
        Harness.cleanCore();
        Harness.installShizuku(false);
        // The core is cleaned and Shizuku has no permission, so the screen opens showing the
        // permission request.
        launch().openScreen("shizuku");
        idle();
        assertTrue(shown(str(R.string.shz_need_permission)));
        click(str(R.string.row_shz_permission));
        // Two seconds of main-looper time let the permission answer arrive before the ready text
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(shown(str(R.string.shz_ready)));
        click(str(R.string.row_shz_open));
        assertEquals("moe.shizuku.privileged.api", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
