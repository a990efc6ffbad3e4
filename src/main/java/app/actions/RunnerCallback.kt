/*
 * Reads device radios and modes, builds shell lines that switch them, and speaks command results.
 * Each instance serves one kind for DeviceActionRunner and reads state through the owner's service
 * context. A setting's read kind is one below its write kind: 0 and 1 for mobile data, 2 and 3 for
 * airplane mode, 5 and 6 for NFC, and 10 and 11 for Wi-Fi. Location (4), interruption filter (7)
 * and hotspot (8) only have reads. On-and-off words in commands come from the runner's stateWord,
 * so every command uses the same wording.
 */
package app.actions

import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.Build
import android.provider.Settings
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core

// Static in DeviceActionRunner, called here on the runner.
private fun DeviceActionRunner.stateWord(on: Boolean) = DeviceActionRunner.stateWord(this, on)

/**
 * kind picks the setting. The no-argument invoke reads its state, the one-argument invoke builds
 * shell commands to set it, and the two-argument invoke speaks a result.
 */
class RunnerCallback(
    val owner: DeviceActionRunner,
    val kind: Int,
) : () -> Any,
    (Any?) -> Any,
    (Any?, Any?) -> Any {
    override fun invoke(): Any {
        return when (kind) {
            // A global mobile_data value of 1 means on; an unset value reads as 0, which is off.
            0 -> Settings.Global.getInt(owner.service.contentResolver, "mobile_data", 0) == 1
            2 -> Settings.Global.getInt(owner.service.contentResolver, "airplane_mode_on", 0) == 1
            4 -> {
                // LocationManager.isLocationEnabled exists from API 28; older releases read
                // location_mode from secure settings.
                if (Build.VERSION.SDK_INT >= 28) {
                    owner.service.getSystemService(LocationManager::class.java)!!.isLocationEnabled
                } else {
                    Settings.Secure.getInt(
                        owner.service.contentResolver,
                        "location_mode",
                        Settings.Secure.LOCATION_MODE_OFF,
                    ) != Settings.Secure.LOCATION_MODE_OFF
                }
            }

            5 -> {
                // On devices without NFC the adapter is null, which reads as off.
                NfcAdapter.getDefaultAdapter(owner.service)?.isEnabled == true
            }

            7 -> {
                // Any filter other than INTERRUPTION_FILTER_ALL counts as on.
                owner.service.getSystemService(NotificationManager::class.java)!!.currentInterruptionFilter !=
                    NotificationManager.INTERRUPTION_FILTER_ALL
            }

            8 -> {
                owner.hotspotState()
            }

            10 -> {
                owner.service.getSystemService(WifiManager::class.java)!!.isWifiEnabled
            }

            else -> {
                // Every kind not listed reads the Bluetooth adapter; a missing manager or adapter
                // reads as off.
                val target =
                    owner.service.getSystemService(BluetoothManager::class.java)
                target?.adapter?.isEnabled == true
            }
        }
    }

    override fun invoke(on: Any?): Any {
        when (kind) {
            1 -> {
                // Mobile data gets two command lines, svc and cmd phone, both given the same state
                // word.
                return listOf(
                    "svc data " + owner.stateWord(on as Boolean),
                    "cmd phone data " + owner.stateWord(on),
                )
            }

            3 -> {
                return listOf("cmd connectivity airplane-mode " + owner.stateWord(on as Boolean))
            }

            6 -> {
                return listOf("svc nfc " + owner.stateWord(on as Boolean))
            }

            11 -> {
                return listOf("svc wifi " + owner.stateWord(on as Boolean))
            }
        }
        // Kinds other than 1, 3, 6 and 11 fall through to the Bluetooth commands.
        return listOf(
            "cmd bluetooth_manager " + owner.stateWord(
                on as Boolean,
            ),
            "svc bluetooth " + owner.stateWord(on),
        )
    }

    override fun invoke(result: Any?, detail: Any?): Any {
        // Codes -2, 2 and -1 select fixed messages. Other codes speak detail when it is not blank;
        // otherwise 1 speaks sent and anything else failed.
        val i = (result as Number).toInt()
        // result may be any Number, so both Int and Long codes work; detail may be null. For
        // example, code 1 with detail "  " speaks live_sent, code 0 with detail "busy" speaks
        // "busy", and code 2 always speaks live_old_max.
        val detail = detail as String?
        val text =
            when (i) {
                -2, 2 -> owner.getString(R.string.live_old_max)
                -1 -> owner.getString(R.string.live_no_max)
                else ->
                    detail?.takeIf { it.isNotBlank() }
                        ?: owner.getString(if (i == 1) R.string.live_sent else R.string.live_failed)
            }
        Core.speak(text, false, false)
        // Unit is returned only because the signature requires Any.
        return Unit
    }
}
