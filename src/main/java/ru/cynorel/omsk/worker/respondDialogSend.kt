/*
 * Sends the trimmed EditText text as a response to order id; onSent runs only after the call
 * succeeds, and any failure is shown as a toast instead.
 */
package ru.cynorel.omsk.worker

import android.widget.EditText

suspend fun respondDialogSend(activity: MainActivity, id: Int, ed: EditText, onSent: () -> Unit) {
    try {
        activity.api.respond(id, ed.text.toString().trim())
        activity.toast("Отклик отправлен!")
        onSent()
    } catch (ex: Exception) {
        activity.toast(ex.message)
    }
}
