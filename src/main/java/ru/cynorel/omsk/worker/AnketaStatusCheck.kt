/*
 * Checks the user's status through the API, then goes home; the button is restored only when the
 * call throws.
 */
package ru.cynorel.omsk.worker

import android.widget.Button
import ru.cynorel.omsk.core.Http

suspend fun checkAnketaStatus(checkBtn: Button, activity: MainActivity) {
    checkBtn.isEnabled = false
    checkBtn.text = "Проверяем…"
    try {
        val s = activity.api.me()
        // A reply that is not JSON gives an empty status, so no toast is shown.
        val st = if (s.trim().startsWith("{")) Http.jstr(s, "status") ?: "" else ""
        if (st == "approved") {
            activity.toast("Анкета одобрена!")
        }
        activity.goHome()
    } catch (e: Exception) {
        activity.toast(e.message)
        checkBtn.isEnabled = true
        checkBtn.text = "Проверить статус"
    }
}
