// Plain stand-in for the app's ShellService as Shizuku runs it on a device, in the device's shell: the Android
// command-line tools the app sends (settings, svc, cmd, input, am) act on this device's system services (Robolectric's),
// and any other command runs in the host's /bin/sh, its output collected by ShellService's own reader. The app's
// ShellService cannot run its commands here itself: it starts /system/bin/sh, which a host does not have.
package shizukustandin;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.telecom.TelecomManager;

import com.bralavan.screenreader.shizuku.IShellService;
import com.bralavan.screenreader.shizuku.ShellService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DeviceShell extends IShellService.Stub {
    private static final List<String> TOOLS = Arrays.asList("settings", "svc", "cmd", "input", "am");
    private final Context context;

    public DeviceShell(Context context) {
        this.context = context;
    }

    @Override
    public void destroy() {
    }

    @Override
    public Bundle exec(String cmd, int timeoutMs) {
        Bundle out = new Bundle();
        List<List<String>> commands = parse(cmd == null ? "" : cmd);
        if (commands.isEmpty()) {
            out.putInt(ShellService.K_CODE, -1);
            return out;
        }
        StringBuilder output = new StringBuilder();
        int code = 0;
        // Only the first command's first word picks the path, so when it is one of TOOLS every
        // command on the line goes to tool, and a later command that is not one of them gets 255
        // here, where the device's shell would run it.
        if (TOOLS.contains(commands.get(0).get(0))) {
            for (List<String> words : commands) {
                try {
                    code = tool(words, output);
                } catch (Throwable t) {
                    output.append(t).append('\n');
                    code = 255;
                }
            }
        } else {
            try {
                java.lang.Process p = new ProcessBuilder("/bin/sh", "-c", cmd).redirectErrorStream(true).start();
                Thread collector = new Thread(() -> ShellService.readOutput(p, output));
                collector.start();
                code = p.waitFor(Math.max(timeoutMs, 500), TimeUnit.MILLISECONDS) ? p.exitValue() : -2;
                collector.join(300);
                p.destroy();
            } catch (Exception e) {
                output.append(e.getMessage());
                code = -1;
            }
        }
        out.putInt(ShellService.K_CODE, code);
        synchronized (output) {
            out.putString(ShellService.K_OUT, output.toString());
        }
        return out;
    }

    // What the device's tool does with these words; the exit code, with its printed text added to out.
    private int tool(List<String> w, StringBuilder out) throws Exception {
        String a1 = w.size() > 1 ? w.get(1) : "";
        String a2 = w.size() > 2 ? w.get(2) : "";
        String last = w.get(w.size() - 1);
        boolean on = last.equals("enable") || last.equals("true") || last.equals("on") || last.equals("priority");
        ContentResolver cr = context.getContentResolver();
        switch (w.get(0) + " " + a1) {
            case "settings get":
            case "settings put":
            case "settings delete": {
                String key = w.size() > 3 ? w.get(3) : "";
                String value = a1.equals("put") && w.size() > 4 ? w.get(4) : null;
                switch (a2) {
                    case "system":
                        if (a1.equals("get")) out.append(Settings.System.getString(cr, key)).append('\n');
                        else Settings.System.putString(cr, key, value);
                        return 0;
                    case "secure":
                        if (a1.equals("get")) out.append(Settings.Secure.getString(cr, key)).append('\n');
                        else Settings.Secure.putString(cr, key, value);
                        return 0;
                    case "global":
                        if (a1.equals("get")) out.append(Settings.Global.getString(cr, key)).append('\n');
                        else Settings.Global.putString(cr, key, value);
                        return 0;
                }
                out.append("Invalid namespace '").append(a2).append("'\n");
                return 1;
            }
            case "svc wifi":
                return context.getSystemService(WifiManager.class).setWifiEnabled(on) ? 0 : 1;
            case "svc data":
            case "cmd phone":
                // svc data and every cmd phone subcommand only write the mobile_data global
                // setting, while the device's tools switch mobile data through telephony.
                Settings.Global.putInt(cr, "mobile_data", on ? 1 : 0);
                return 0;
            case "svc nfc": {
                NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);
                if (nfc == null) {
                    out.append("NFC is not available\n");
                    return 1;
                }
                return (on ? nfc.enable() : nfc.disable()) ? 0 : 1;
            }
            case "svc bluetooth":
            case "cmd bluetooth_manager": {
                BluetoothAdapter bt = context.getSystemService(BluetoothManager.class).getAdapter();
                return (on ? bt.enable() : bt.disable()) ? 0 : 1;
            }
            // Every cmd connectivity subcommand is taken as airplane mode here, whatever its
            // words, unlike the device's tool, which has other subcommands.
            case "cmd connectivity":
                Settings.Global.putInt(cr, "airplane_mode_on", on ? 1 : 0);
                context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
                return 0;
            case "cmd location":
                context.getSystemService(LocationManager.class).setLocationEnabledForUser(on, Process.myUserHandle());
                return 0;
            case "cmd notification":
                context.getSystemService(NotificationManager.class).setInterruptionFilter(on
                    ? NotificationManager.INTERRUPTION_FILTER_PRIORITY : NotificationManager.INTERRUPTION_FILTER_ALL);
                return 0;
            case "cmd wifi":
                if (a2.equals("stop-softap")) {
                    return context.getSystemService(WifiManager.class).stopSoftAp() ? 0 : 1;
                }
                // Any cmd wifi subcommand other than stop-softap starts the hotspot here, while
                // the device's cmd wifi has many other subcommands.
                return context.getSystemService(WifiManager.class).startTetheredHotspot(null) ? 0 : 1;
            case "cmd audio":
                context.getSystemService(AudioManager.class).setRingerMode(
                    last.equals("SILENT") ? AudioManager.RINGER_MODE_SILENT : last.equals("VIBRATE") ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
                return 0;
            case "input keyevent":
                switch (a2) {
                    // A key is injected whatever it then does, so input answers 0.
                    case "5":
                        context.getSystemService(TelecomManager.class).acceptRingingCall();
                        return 0;
                    case "6":
                        context.getSystemService(TelecomManager.class).endCall();
                        return 0;
                    case "223":
                        // Sleep: the screen goes off, which the system announces.
                        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                        return 0;
                }
                // Only these three key codes are handled, while the device's input injects any key
                // code.
                out.append("Unsupported key ").append(a2).append('\n');
                return 1;
            case "am force-stop":
                context.getSystemService(ActivityManager.class).forceStopPackage(a2);
                return 0;
        }
        out.append(w.get(0)).append(": unknown command ").append(a1).append('\n');
        return 255;
    }

    // Splits a command line as sh does for the app's commands: words, 'single quotes', \ escapes, and ';' between commands.
    private static List<List<String>> parse(String line) {
        // Double quotes, pipes, redirections and && get no special meaning here, unlike in sh.
        List<List<String>> commands = new ArrayList<>();
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                if (end < 0) end = line.length();
                if (word == null) word = new StringBuilder();
                word.append(line, i + 1, end);
                i = end;
            } else if (c == '\\' && i + 1 < line.length()) {
                if (word == null) word = new StringBuilder();
                word.append(line.charAt(++i));
            } else if (Character.isWhitespace(c) || c == ';') {
                if (word != null) words.add(word.toString());
                word = null;
                if (c == ';' && !words.isEmpty()) {
                    commands.add(words);
                    words = new ArrayList<>();
                }
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        if (!words.isEmpty()) commands.add(words);
        return commands;
    }
}
