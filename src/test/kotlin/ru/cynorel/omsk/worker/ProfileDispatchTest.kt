/*
 * UI tests for the worker profile and the dispatcher tab. The profile test checks the name, order
 * counters, the loaded photo and the dial intent for support. The dispatcher test creates an order
 * through the form, posts a worker response over the API, opens the order and assigns that worker,
 * then checks the worker's order status on the server.
 */
package ru.cynorel.omsk.worker

import android.content.Intent
import android.widget.ImageView
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.cynorel.omsk.core.Http

class ProfileDispatchTest : UiTest() {
    @Test fun profileShowsNameCountersPhotoAndDialsSupport() {
        // The photo is passed as a base64 data URI built from the launcher icon.
        val photo = "data:image/png;base64," + Base64.getEncoder().encodeToString(File("src/main/res/mipmap/ic_launcher.png").readBytes())
        val w = S.account(photo = photo); S.order(w, "en_route", "done"); S.order(w)
        start(w); tap("Профиль")
        see("Иван Петров")
        // One order taken to done and one only assigned gives 2 taken, 1 done and 0 cancelled.
        assertEquals(listOf("2", "1", "0"), listOf(above("Взято"), above("Выполнено"), above("Отменено")))
        // The photo loads asynchronously, so the wait looks for a clipped ImageView with a
        // drawable.
        waitFor("photo") { views().any { it is ImageView && it.clipToOutline && it.drawable != null } }
        tap("Позвонить диспетчеру")
        assertEquals(Intent.ACTION_DIAL, shadowOf(act).nextStartedActivity.action)
    }

    @Test fun dispatcherAddsOrderSeesResponseAndAssigns() {
        val w = S.account()
        start(S.account("dispatcher", "Пётр Диспетчер")); see("Новый заказ")
        tap("Добавить заказ")
        assertEquals("Укажите услугу и детали заказа", toast())
        type("Услуга, например «Грузчики»", "Перевозка пианино"); type("Откуда: …\nКуда: …\nКогда: …", "Откуда: пр. Мира, 1\nКуда: ул. Гагарина, 2")
        type("Цена, ₽", "7000"); tap("Добавить заказ")
        see("Перевозка пианино"); assertTrue(has("Откуда: пр. Мира, 1"))
        val o = Http.jarr(S.call("GET", "/api/orders/feed", sid = w.sid).first).first { Http.jstr(it, "service") == "Перевозка пианино" }
        // The response is posted as the worker directly, so the list must be refreshed to see it.
        S.call("POST", "/api/orders/${Http.jint(o, "id")}/respond", """{"message":"Буду через час"}""", w.sid)

        // Tapping the card's details line opens that order's screen.
        tap("Обновить"); tap("Откуда: пр. Мира, 1")
        see("Буду через час"); tap("Назначить")
        see("Исполнитель: Иван Петров")
        val mine = Http.jarr(S.call("GET", "/api/orders/mine", sid = w.sid).first).single()
        // After assignment this must be the worker's only order, with status "confirmed".
        assertEquals("confirmed", Http.jstr(mine, "status"))
    }
}
