/*
 * Keeps login credentials and a device identity in a private SharedPreferences file, and each
 * property reads or writes its key on every access. deviceId and deviceName are created on first
 * read and then stored, so later reads return the stored values. Clearing credentials leaves both
 * of them in place.
 */
package com.belletia.tmv

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

class SessionManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("tmv_session", Context.MODE_PRIVATE)

    var username: String
        get() = prefs.getString("username", "") ?: ""
        set(value) {
            prefs.edit().putString("username", value).apply()
        }

    var password: String
        get() = prefs.getString("password", "") ?: ""
        set(value) {
            prefs.edit().putString("password", value).apply()
        }

    val deviceId: String
        get() {
            val current = prefs.getString("device_id", "") ?: ""
            // A stored id shorter than 12 characters, including an empty one, is replaced; a
            // generated id is "tv-" plus a 36-character UUID.
            if (current.length >= 12) return current
            val generated = "tv-" + UUID.randomUUID().toString()
            prefs.edit().putString("device_id", generated).apply()
            return generated
        }

    val deviceName: String
        get() {
            val saved = prefs.getString("device_name", "") ?: ""
            if (saved.isNotBlank()) return saved
            val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
            val model = Build.MODEL?.trim().orEmpty()
            // Joins manufacturer and model, dropping blank parts and an identical duplicate, then
            // caps the result at 90 characters before the prefix is added.
            val device = listOf(manufacturer, model)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" ")
                .ifBlank { "Android TV" }
                .take(90)
            val result = "TMV IPTV • $device"
            prefs.edit().putString("device_name", result).apply()
            return result
        }

    fun hasCredentials(): Boolean = username.isNotBlank() && password.isNotBlank()

    fun save(user: String, pass: String) {
        // Read only for its side effect, so a device id exists before credentials are first saved.
        deviceId
        prefs.edit()
            .putString("username", user)
            .putString("password", pass)
            .apply()
    }

    fun clearCredentials() {
        prefs.edit()
            .remove("username")
            .remove("password")
            .apply()
    }

    fun clear() = clearCredentials()
}
