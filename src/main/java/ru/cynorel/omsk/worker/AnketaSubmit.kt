/*
 * Sends the form through the API, clears the stored image and photo listener, and goes home;
 * errors only show a toast.
 */
package ru.cynorel.omsk.worker

import android.widget.Button

suspend fun submitAnketa(activity: MainActivity, kind: String, fullNameVal: String, birthVal: String, photoB64: String, vehicle: String?, submit: Button, isEdit: Boolean) {
    try {
        activity.api.apply(kind, fullNameVal, birthVal, photoB64, vehicle)
        activity.toast("Анкета отправлена!")
        activity.imageData = null
        activity.photoListener = null
        activity.goHome()
    } catch (e: Exception) {
        activity.toast(e.message)
    } finally {
        // Runs on success and failure alike; the label depends on isEdit.
        submit.isEnabled = true
        submit.text = if (isEdit) "Обновить анкету" else "Отправить анкету"
    }
}
