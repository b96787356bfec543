/*
 * Builds the dispatcher's order tab: a form that creates orders, a card per order, and a per-order
 * screen of responses and workers where one can be assigned. dispatchBody fetches the list, clears
 * the body frame and redraws everything. It calls itself after a successful create, after an
 * assignment and on "Обновить", so the list always comes fresh from the server.
 * dispatchOrderScreen pushes a new screen filled with assignCard rows. An assignment pops that
 * screen before reloading the list beneath it.
 */
package ru.cynorel.omsk.worker

import android.text.InputType
import android.widget.LinearLayout
import kotlinx.coroutines.launch
import ru.cynorel.omsk.core.Http

// ───────── Диспетчер: заявки, новый заказ, назначение исполнителя ─────────
suspend fun MainActivity.dispatchBody(body: WFrameLike) {
    // The fetch comes before body.clear(), so a failed request leaves the frame's current content
    // in place and the exception goes to the caller.
    val orders = Http.jarr(api.dispatchOrders())

    body.clear()
    val col = column()
    col.setPadding(0, dp(4), 0, dp(20))
    bigTitle(col, "Заявки", if (orders.isEmpty()) "Заказов пока нет" else "Всего: ${orders.size}")

    card(col, 12) { ll ->
        sectionTitleIn(ll, "Новый заказ")
        val service = input(ll, "Услуга, например «Грузчики»")
        val details = input(ll, "Откуда: …\nКуда: …\nКогда: …", multiline = true)
        details.minLines = 3
        // Price and phone are optional; an empty field is sent as null.
        val price = input(ll, "Цена, ₽", InputType.TYPE_CLASS_NUMBER)
        val phone = input(ll, "Телефон клиента", InputType.TYPE_CLASS_PHONE)
        val add = filledButton("Добавить заказ")
        ll.addView(add, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(12) })
        add.setOnClickListener {
            val s = service.text.toString().trim(); val d = details.text.toString().trim()
            // Only service and details are required, both checked after trimming; price is not
            // checked here.
            if (s.isEmpty() || d.isEmpty()) { toast("Укажите услугу и детали заказа"); return@setOnClickListener }
            // The button is disabled before the request so a second tap cannot send a duplicate.
            // It is re-enabled only on failure, because on success the whole view is rebuilt.
            hideKeyboard(); add.isEnabled = false; add.text = "Добавляем…"
            scope.launch {
                try {
                    api.dispatchCreate(s, d, price.text.toString().trim().ifEmpty { null }, phone.text.toString().trim().ifEmpty { null })
                    // Redrawing through dispatchBody replaces this card, which also empties the
                    // form.
                    toast("Заказ добавлен"); dispatchBody(body)
                } catch (e: Exception) { toast(e.message); add.isEnabled = true; add.text = "Добавить заказ" }
            }
        }
    }

    for (o in orders) {
        // Orders without an integer id are skipped, since the tap handler needs one.
        val id = Http.jint(o, "id") ?: continue
        // A missing status is treated as "new", which also makes the order assignable on tap.
        val st = Http.jstr(o, "status") ?: "new"
        val price = Http.jstr(o, "price") ?: ""
        // Only the "Откуда", "Куда" and "Когда" entries of the parsed details are shown on the
        // card.
        val parsed = parseDetails(Http.jstr(o, "details") ?: "")
        card(col, 10) { ll ->
            text(ll, "#$id  " + (Http.jstr(o, "service") ?: ""), 16f, true)
            ll.addView(badge(wrStatusRu(st), wrStatusColor(st)), LinearLayout.LayoutParams(-2, -2))
            for (k in listOf("Откуда", "Куда", "Когда")) parsed[k]?.let { text(ll, "$k: $it", 13f) }
            // The stored price text is shown as is, without number formatting.
            text(ll, if (price.isBlank()) "Цена — по договорённости" else price, 15f, true, 0xFFFFA724.toInt())
            Http.jstr(o, "worker_name")?.let { text(ll, "Исполнитель: $it", 13f, false, 0xFFA8ADB4.toInt()) }
            ll.setOnClickListener {
                // The open flag is fixed when the list is drawn; a status change on the server
                // shows up only after a reload.
                scope.launch { try { dispatchOrderScreen(body, id, st == "new") } catch (e: Exception) { toast(e.message) } }
            }
        }
    }

    val refresh = glassButton("Обновить")
    col.addView(refresh, LinearLayout.LayoutParams(-1, -2).also { it.leftMargin = dp(16); it.rightMargin = dp(16); it.topMargin = dp(14) })
    // A failed refresh replaces the body with an error view rather than a toast.
    refresh.setOnClickListener { scope.launch { try { dispatchBody(body) } catch (e: Exception) { body.error(e.message) } } }
    body.view.addView(scroll(col), LinearLayout.LayoutParams(-1, -1))
}

// Отклики на заказ и все исполнители; «Назначить» — только пока заказ открыт.
private suspend fun MainActivity.dispatchOrderScreen(body: WFrameLike, id: Int, open: Boolean) {
    // Both lists are fetched before pushScreen, so a failed request opens no screen and the caller
    // shows a toast.
    val responses = Http.jarr(api.dispatchResponses(id))
    val workers = Http.jarr(api.dispatchWorkers())
    val col = pushScreen("Заявка #$id")
    sectionTitle(col, "Отклики")
    if (responses.isEmpty()) card(col, 0) { ll -> text(ll, "Откликов пока нет", 13f, false, 0xFFA8ADB4.toInt()) }
    // A response card takes its worker id from "worker_id" and shows the response message. The
    // same worker can appear again in the list below.
    for (r in responses) assignCard(col, body, id, r, Http.jint(r, "worker_id"), Http.jstr(r, "message").orEmpty(), open)
    sectionTitle(col, "Исполнители")
    // Worker cards use the worker's own "id" and carry no note.
    for (w in workers) assignCard(col, body, id, w, Http.jint(w, "id"), "", open)
}

/**
 * w is the JSON of either a response or a worker; both are read for "full_name", "kind" and
 * "rating_avg".
 */
private fun MainActivity.assignCard(col: LinearLayout, body: WFrameLike, orderId: Int, w: String, workerId: Int?, note: String, open: Boolean) {
    card(col, 8) { ll ->
        text(ll, Http.jstr(w, "full_name") ?: "", 15f, true)
        text(ll, kindRu(Http.jstr(w, "kind") ?: "") + " · ★ " + (Http.jstr(w, "rating_avg") ?: "0"), 13f, false, 0xFFA8ADB4.toInt())
        if (note.isNotBlank()) text(ll, note, 13f)
        // No button appears when the order was not open at load time or the row has no worker id.
        if (open && workerId != null) {
            val b = filledButton("Назначить")
            ll.addView(b, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(8) })
            b.setOnClickListener {
                b.isEnabled = false
                scope.launch {
                    // pop() removes the order screen first, so dispatchBody then redraws the list
                    // frame underneath.
                    try { api.dispatchAssign(orderId, workerId); toast("Исполнитель назначен"); pop(); dispatchBody(body) }
                    catch (e: Exception) { toast(e.message); b.isEnabled = true }
                }
            }
        }
    }
}
