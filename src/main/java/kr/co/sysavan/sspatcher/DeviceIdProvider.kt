package kr.co.sysavan.sspatcher

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * The device id: Settings.Secure.ANDROID_ID, or where the device gives none, a random id kept in
 * the app's preferences, so every call answers the same.
 */
class DeviceIdProvider {
    companion object {
        @JvmField
        val INSTANCE = this

        @JvmStatic
        @Synchronized
        fun getDeviceId(context: Context): String {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (!androidId.isNullOrEmpty()) return androidId
            val prefs = context.getSharedPreferences("ssdeviceid", Context.MODE_PRIVATE)
            return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("device_id", it).apply()
            }
        }
    }
}
