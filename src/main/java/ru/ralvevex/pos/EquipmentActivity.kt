package ru.ralvevex.pos

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity

/**
 * Base activity with the equipment check: printers and smart scales pair over Bluetooth, so the
 * check opens the system Bluetooth settings.
 */
open class EquipmentActivity : ComponentActivity() {
    fun devices() {
        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }
}
