/*
 * UI tests for the worker's order flow: the "Мои заказы" chip, sending a response with a comment,
 * departing and finishing an order, and the map tab with its route screen. Tests prepare orders
 * and read statuses back over the API, so each check covers both what the screen shows and what
 * the server stored.
 */
package ru.cynorel.omsk.worker

import android.app.AlertDialog
import android.widget.EditText
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.cynorel.omsk.core.Http
import ru.cynorel.omsk.core.MapPane

class OrdersTest : UiTest() {
    private fun status(w: Acc, id: Int) =
        Http.jarr(S.call("GET", "/api/orders/mine", sid = w.sid).first).first { Http.jint(it, "id") == id }.let { Http.jstr(it, "status") }
    /**
     * Reaches an order's detail screen through the orders tab and the "Мои заказы" chip.
     */
    private fun openMine(w: Acc, service: String) { start(w); tap("Заказы"); tap("Мои заказы"); tap(service); see("Детали заказа") }

    @Test fun myOrdersChipShowsAssignedOrder() {
        val w = S.account(); S.order(w, service = "Мой переезд")
        start(w); tap("Заказы"); see("Доступные")
        tap("Мои заказы")
        see("Мой переезд"); assertTrue(has("Назначена вам"))
    }

    @Test fun responseDialogSendsCommentAndCardShowsItSent() {
        val id = S.order(service = "Заказ для отклика")
        start(S.account()); tap("Откликнуться")
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        ((shadowOf(d).view as FrameLayout).getChildAt(0) as EditText).setText("Готов завтра")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("sent") { toast() == "Отклик отправлен!" }
        assertTrue(find("Отклик отправлен") != null)
        // The comment must reach the dispatcher's response list for this order.
        assertTrue(S.call("GET", "/api/dispatch/responses/$id", sid = S.dispatcher.sid).first.contains("Готов завтра"))
    }

    @Test fun departMovesConfirmedOrderEnRoute() {
        val w = S.account(); val id = S.order(w, service = "Выезд")
        openMine(w, "Выезд")
        assertTrue(has("Позвонить клиенту · +7 900 111-22-33"))
        tap("Выехать")
        // The status is polled because the request runs in a coroutine after the tap.
        waitFor("en_route") { status(w, id) == "en_route" }
        see("Сегодня заработано")
    }

    @Test fun finishShowsCompletionWithEarnedSum() {
        val w = S.account(); val id = S.order(w, "en_route", service = "Финиш")
        openMine(w, "Финиш"); tap("Завершить заказ")
        see("Заказ выполнен"); assertTrue(has("4 500 ₽"))
        // Finishing must also set the order to done on the server.
        assertEquals("done", status(w, id))
        tap("На главную"); see("Сегодня заработано")
    }

    @Test fun mapTabShowsRouteAndOrderRouteScreenPopsBack() {
        start(S.account()); tap("Карта")
        // A fresh account with no orders sees the empty state.
        see("Активного заказа нет")

        val w = S.account(); S.order(w, service = "Маршрут")
        start(w); tap("Карта"); see("ул. Ленина, 1")
        assertTrue(has("ул. Мира, 5") && views().any { it is MapPane })
        tap("ул. Ленина, 1"); tap("Маршрут до клиента")
        // The route screen has no "Выехать" button, which tells it apart from the detail screen
        // under it.
        waitFor("route") { find("Выехать") == null && views().any { it is MapPane } && has("ул. Мира, 5") }
        // Back must return to the detail screen, not to the map tab.
        tap("←"); see("Выехать")
    }
}
