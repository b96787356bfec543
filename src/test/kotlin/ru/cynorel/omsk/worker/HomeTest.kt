/*
 * UI tests for the worker home screen and the screens reached from it: today's earnings and
 * counters, the open-order feed, statistics by period, the withdrawal placeholder with back
 * navigation, and the notification switch. One test logs the account out on the server mid-session
 * to check the tab error view and the way back to the questionnaire.
 */
package ru.cynorel.omsk.worker

import android.widget.ImageView
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : UiTest() {
    /** A worker with one order done today, and one open order in the feed. */
    private fun worker(): Acc = S.account().also { S.order(it, "en_route", "done"); S.order(service = "Открытый заказ", price = "3000") }

    @Test fun homeShowsTodaysEarningsCountersAndOpenOrders() {
        start(worker()); see("Сегодня заработано")
        assertTrue(has("4 500 ₽"))
        // Expected counters: one done, none active, 4 500 total.
        assertEquals(listOf("1", "0", "4 500"), listOf(above("Выполнено"), above("Активные"), above("Общий доход")))
        assertTrue(has("Открытый заказ"))
        tap("Смотреть все"); see("Доступные")
    }

    @Test fun statisticsCountDoneOrdersByPeriod() {
        start(worker()); tap("Сегодня заработано")
        see("Статистика")
        // With one done order, the average check equals the total.
        assertEquals(listOf("1", "4 500 ₽"), listOf(above("Заказы"), above("Средний чек")))
        // No revenue in the previous 7-day window gives the "старт аналитики" line.
        assertTrue(has("старт аналитики"))
        tap("Все время"); see("за всё время работы")
    }

    @Test fun withdrawalScreenBackTabSwitchAndTabErrorView() {
        val w = S.account()
        start(w); tap("Вывод средств")
        see("Ожидается в обновлении")
        act.onBackPressed(); see("Сегодня заработано")
        assertFalse(act.isFinishing)
        tap("Профиль"); see("Выйти из приложения")
        // After the server-side logout, the next tab load must fail and "Обновить" must lead to
        // the questionnaire.
        S.call("POST", "/api/auth/logout", "{}", w.sid)
        tap("Карта"); see("Не удалось загрузить")
        assertTrue(has("Требуется вход"))
        tap("Обновить"); see("Анкета исполнителя")
    }

    @Test fun notificationsSwitchIsKept() {
        start(S.account()); see("Сегодня заработано")
        fun bell() = views().first { it is ImageView && it.hasOnClickListeners() }.performClick()
        fun switch() = views().first { it is Switch } as Switch
        bell(); assertTrue(switch().isChecked)
        // The switch change must survive leaving and reopening the screen.
        switch().performClick(); tap("←")
        bell(); assertFalse(switch().isChecked)
    }
}
