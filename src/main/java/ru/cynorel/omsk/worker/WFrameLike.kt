/*
 * Wraps one vertical LinearLayout that showTabs places as the tab content area. skeleton and error
 * both clear it before drawing, so each replaces whatever a tab body had put there.
 */
package ru.cynorel.omsk.worker

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Контейнер содержимого вкладки: скелет загрузки и экран ошибки. */
class WFrameLike(private val activity: MainActivity) {
    val view = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    fun clear() { view.removeAllViews() }

    /** скелет загрузки — четыре полупрозрачных блока, первый выше остальных */
    fun skeleton() {
        clear()
        // The first block is 110 dp tall and the other three are 84 dp. Each is inset 16 dp on
        // both sides and sits 14 dp below the one above.
        repeat(4) { i ->
            view.addView(View(activity).apply { background = GradientDrawable().apply { setColor(0x22ffffff); cornerRadius = activity.dp(16).toFloat() } },
                LinearLayout.LayoutParams(-1, activity.dp(if (i == 0) 110 else 84)).apply { leftMargin = activity.dp(16); rightMargin = activity.dp(16); topMargin = activity.dp(14) })
        }
    }

    /** экран ошибки с кнопкой повтора */
    fun error(msg: String?) {
        clear()
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(activity.dp(24), activity.dp(60), activity.dp(24), activity.dp(24)) }
        box.addView(TextView(activity).apply {
            text = "Не удалось загрузить"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFF5F6F7.toInt())
        })
        box.addView(TextView(activity).apply {
            // A null message falls back to a generic hint to check the connection.
            text = msg ?: "Проверьте интернет и попробуйте ещё раз"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(0xFFA8ADB4.toInt())
            gravity = Gravity.CENTER
            setPadding(0, activity.dp(6), 0, activity.dp(14))
        })
        // Retry runs goHome with its default tab 0, so it fetches the profile again and reopens
        // the first tab, not the tab that failed.
        box.addView(activity.glassButton("Обновить").apply { setOnClickListener { activity.goHome() } })
        view.addView(box, LinearLayout.LayoutParams(-1, -2))
    }
}
