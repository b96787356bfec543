package ru.cynorel.omsk.worker

import android.widget.Button
import kotlin.jvm.internal.Ref

suspend fun submitAnketa(activity: MainActivity, kind: Ref.ObjectRef<String>, fullNameVal: String, birthVal: String, photoB64: Ref.ObjectRef<String?>, vehicle: Ref.ObjectRef<String?>, submit: Button, isEdit: Boolean) {
    try {
        activity.api.apply(kind.element, fullNameVal, birthVal, photoB64.element, vehicle.element)
        activity.toast("Анкета отправлена!")
        // Photo state is cleared only after a successful submit, so a failed submit keeps it.
        activity.imageData = null
        activity.photoListener = null
        goHome(activity)
    } catch (e: Exception) {
        activity.toast(e.message)
    } finally {
        // Runs on success and failure alike, restoring the label for the current mode.
        submit.isEnabled = true
        submit.text = if (isEdit) "Обновить анкету" else "Отправить анкету"
    }
}
