/*
 * Shows the map tab and the separate route screen for one order; both put a MapPane card above
 * text from an order's JSON. mapTabBody loads the worker's orders and picks the first one that
 * isActiveOrder accepts. It shows that order's service and pickup and destination addresses, and a
 * tap opens the order's detail view.
 */
package ru.cynorel.omsk.worker

import android.widget.LinearLayout
import ru.cynorel.omsk.core.Http
import ru.cynorel.omsk.core.MapPane

// ───────── Карта: схема маршрута и текущий заказ ─────────
suspend fun MainActivity.mapTabBody(body: WFrameLike, kind: String) {
    val mine = Http.jarr(api.myOrders())
    // When several orders are active, only the first in list order is shown.
    val cur = mine.firstOrNull(::isActiveOrder)

    // The body is cleared only after the fetch succeeds, so a failed request leaves it as it was.
    body.clear()
    val col = column()
    col.setPadding(0, dp(4), 0, dp(20))
    bigTitle(col, "Карта", kindRu(kind))
    mapCard(col)
    if (cur == null) card(col, 10) { ll ->
        text(ll, "Активного заказа нет", 15f, true)
        text(ll, "Когда вам назначат заказ, маршрут появится здесь.", 13f, false, 0xFFA8ADB4.toInt())
    } else card(col, 10) { ll ->
        routeInfo(ll, cur)
        ll.setOnClickListener { workerOrderDetailView(cur) }
    }
    body.view.addView(scroll(col), LinearLayout.LayoutParams(-1, -1))
}

// «Маршрут до клиента» из детали заказа.
fun MainActivity.mapTabBodyForOrder(o: String) {
    val col = pushScreen("Маршрут до клиента")
    mapCard(col)
    card(col, 10) { ll -> routeInfo(ll, o) }
}

private fun MainActivity.mapCard(parent: LinearLayout) {
    val map = MapPane(this)
    clipRounded(map, 16)
    parent.addView(map, LinearLayout.LayoutParams(-1, dp(260)).also { it.leftMargin = dp(16); it.rightMargin = dp(16); it.topMargin = dp(10) })
}

private fun MainActivity.routeInfo(ll: LinearLayout, o: String) {
    text(ll, Http.jstr(o, "service") ?: "", 16f, true)
    val parsed = parseDetails(Http.jstr(o, "details") ?: "")
    // Display labels map to detail keys; a missing key skips its label too.
    for ((lbl, k) in listOf("Подача" to "Откуда", "Назначение" to "Куда")) {
        val v = parsed[k] ?: continue
        text(ll, lbl, 11f, false, 0xFFA8ADB4.toInt())
        text(ll, v, 14f)
    }
}
