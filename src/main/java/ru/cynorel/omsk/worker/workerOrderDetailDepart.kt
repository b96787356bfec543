/*
 * Moves order id to en_route, then confirms with a toast and returns home.
 */
package ru.cynorel.omsk.worker

import android.widget.Button

suspend fun workerOrderDetailDepart(activity: MainActivity, id: Int, go: Button) {
    try {
        activity.api.setStatus(id, "en_route")
        activity.toast("Статус обновлён")
        activity.goHome()
    } catch (ex: Exception) {
        activity.toast(ex.message)
        // Re-enables the button and restores its label so the user can retry.
        go.isEnabled = true
        go.text = "Выехать"
    }
}
