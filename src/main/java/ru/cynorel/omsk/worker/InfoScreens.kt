/*
 * Small screens for the activity's screen stack. pushScreen builds the shared layout: a header
 * with a back arrow over a scrolling column, pushed at once, with the column returned for the
 * caller to fill. The withdrawal and notification screens fill that column. completionScreen
 * instead returns a view that has not been pushed, so the caller decides how to show it.
 */
package ru.cynorel.omsk.worker

import android.view.View
import android.widget.LinearLayout
import android.widget.Switch

/** Экран с «←» в заголовке, уже добавленный в стек; возвращает колонку для содержимого. */
fun MainActivity.pushScreen(title: String): LinearLayout {
    val f = bg()
    val lay = column()
    val col = column()
    col.setPadding(0, dp(4), 0, dp(24))
    lay.addView(header(title, true), LinearLayout.LayoutParams(-1, -2))
    // A height of 0 with weight 1 lets the scroll take all the space below the header.
    lay.addView(scroll(col), LinearLayout.LayoutParams(-1, 0).also { it.weight = 1f })
    f.addView(lay, LinearLayout.LayoutParams(-1, -1))
    push(f)
    return col
}

// Экран после «Завершить заказ»: заказ выполнен, сколько заработано.
fun completionScreen(activity: MainActivity, earned: Int): View = with(activity) {
    val col = column()
    col.setPadding(0, dp(48), 0, dp(24))
    bigTitle(col, "Заказ выполнен", "Спасибо за работу!")
    card(col, 16) { ll ->
        sectionTitleIn(ll, "Заработано")
        text(ll, fmtRubW(earned) + " ₽", 30f, true, 0xFF34D07F.toInt())
    }
    val home = filledButton("На главную")
    col.addView(home, LinearLayout.LayoutParams(-1, -2).also { it.leftMargin = dp(16); it.rightMargin = dp(16); it.topMargin = dp(18) })
    home.setOnClickListener { goHome() }
    // The bg frame is the result of the with block, so the caller receives one root view wrapping
    // the column.
    bg().apply { addView(scroll(col), LinearLayout.LayoutParams(-1, -1)) }
}

// «Вывод средств»: функция ожидается в обновлении.
fun MainActivity.payStubScreen() {
    card(pushScreen("Вывод средств"), 10) { ll ->
        text(ll, "Ожидается в обновлении", 15f, true)
        text(ll, "Вывод заработка станет доступен в следующей версии приложения.", 13f, false, 0xFFA8ADB4.toInt())
    }
}

// Настройка уведомлений, хранится в WStore.
fun MainActivity.notificationsScreen() {
    card(pushScreen("Уведомления"), 10) { ll ->
        val sw = Switch(this)
        sw.text = "Уведомления о новых заказах"; sw.textSize = 15f; sw.setTextColor(0xFFF5F6F7.toInt())
        // The switch starts from the stored value and writes every change straight back, so
        // reopening the screen shows the last choice.
        sw.isChecked = WStore.notifOn(this)
        sw.setOnCheckedChangeListener { _, on -> WStore.setNotifOn(this, on) }
        ll.addView(sw, LinearLayout.LayoutParams(-1, -2))
    }
}
