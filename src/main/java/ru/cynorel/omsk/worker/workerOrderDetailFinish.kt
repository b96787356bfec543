/*
 * Marks order id done, then parses price and pushes the completion screen with it.
 */
package ru.cynorel.omsk.worker

import android.widget.Button

suspend fun workerOrderDetailFinish(activity: MainActivity, id: Int, price: String, fin: Button) {
    try {
        activity.api.setStatus(id, "done")
        val p = activity.wrParsePrice(price)
        activity.push(completionScreen(activity, p))
    } catch (ex: Exception) {
        activity.toast(ex.message)
        // Any failure, including in price parsing, restores the button for another attempt.
        fin.isEnabled = true
        fin.text = "Завершить заказ"
    }
}
