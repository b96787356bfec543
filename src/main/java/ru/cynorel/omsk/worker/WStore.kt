/*
 * Stores strings and the notification flag in a private preferences file; writes use apply, so
 * they are saved asynchronously.
 */
package ru.cynorel.omsk.worker

import android.content.Context

/** Простое хранилище настроек на SharedPreferences (в том числе флаг уведомлений). */
object WStore {
    private fun prefs(act: MainActivity) = act.getSharedPreferences("mover_worker", Context.MODE_PRIVATE)
    /**
     * A missing key yields an empty string.
     */
    fun get(act: MainActivity, key: String) = prefs(act).getString(key, "").orEmpty()
    fun put(act: MainActivity, key: String, v: String) { prefs(act).edit().putString(key, v).apply() }
    /**
     * Notifications count as on until set off.
     */
    fun notifOn(act: MainActivity) = prefs(act).getBoolean("notif_on", true)
    fun setNotifOn(act: MainActivity, v: Boolean) { prefs(act).edit().putBoolean("notif_on", v).apply() }
}
