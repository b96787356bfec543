/*
 * Builds the worker's statistics screen from the order list. The list is fetched once in a
 * coroutine on the activity's scope, and any exception during the fetch leaves it empty. The views
 * are created first, then a local render function fills them from that fixed list, and only after
 * that is the tree pushed. Tapping a period chip changes the captured period and calls render
 * again, which recomputes the totals, the comparison line and the bar chart from done orders.
 */
package ru.cynorel.omsk.worker

import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlinx.coroutines.launch
import ru.cynorel.omsk.core.Http

fun MainActivity.statsScreen() {
    scope.launch {
        val orders = try { Http.jarr(api.myOrders()) } catch (e: Exception) { emptyList() }

        val root = bg()
        val layout = column()
        layout.addView(header("Статистика", true), LinearLayout.LayoutParams(-1, -2))

        val content = column().apply { setPadding(0, dp(4), 0, dp(24)) }
        // Holds 0 for seven days, 1 for thirty days and 2 for all time; it is shared by render and
        // the chip click handlers.
        var period = 0

        val barChart = BarChartView(this@statsScreen)
        val revenueText = TextView(this@statsScreen)
        val ordersText = TextView(this@statsScreen)
        val avgText = TextView(this@statsScreen)
        val deltaText = TextView(this@statsScreen)

        val periodChips = LinearLayout(this@statsScreen).apply { orientation = LinearLayout.HORIZONTAL }
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        val labelFmt = java.text.SimpleDateFormat("dd.MM", java.util.Locale.getDefault())
        val now = System.currentTimeMillis()

        // Only the date part (first 10 chars) is parsed; unparsable values count as 0
        fun parseTs(s: String?): Long {
            // Orders with a missing or bad updated_at get 0, so they pass the all-time cutoff of 0
            // but never a 7 or 30 day cutoff.
            if (s.isNullOrBlank()) return 0L
            return try { sdf.parse(s.take(10))?.time ?: 0L } catch (e: Exception) { 0L }
        }

        fun render() {
            // The chips are rebuilt on every render so the highlighted chip follows period.
            periodChips.removeAllViews()
            listOf(0 to "7 дней", 1 to "30 дней", 2 to "Все время").forEach { (i, l) ->
                val chip = chip(l, period == i) { period = i; render() }
                periodChips.addView(chip, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
            }
            // The window rolls back from the moment the screen opened rather than from calendar
            // midnights; for 7 days the cutoff is now minus 604,800,000 ms.
            val cutoff = when (period) { 0 -> now - 7L * 86400000L; 1 -> now - 30L * 86400000L; else -> 0L }
            val done = orders.filter { o ->
                val status = Http.jstr(o, "status") ?: ""
                val ts = parseTs(Http.jstr(o, "updated_at"))
                status == "done" && ts >= cutoff
            }
            val revenue = done.sumOf { wrParsePrice(Http.jstr(it, "price")) }
            // Integer division truncates: 1000 revenue over 3 orders gives 333.
            val avgCheck = if (done.isEmpty()) 0 else revenue / done.size

            if (period < 2) {
                // Compare with the period of the same length right before the selected one
                val range = now - cutoff
                // The previous window is the half-open range from prevCutoff up to but not
                // including cutoff; for 7 days it covers days 14 to 7 before now.
                val prevCutoff = cutoff - range
                val prevRevenue = orders.filter { o ->
                    val status = Http.jstr(o, "status") ?: ""
                    val ts = parseTs(Http.jstr(o, "updated_at"))
                    status == "done" && ts >= prevCutoff && ts < cutoff
                }.sumOf { wrParsePrice(Http.jstr(it, "price")) }
                deltaText.text = if (prevRevenue > 0) {
                    // Integer math truncates the percentage: 150 against 100 gives +50, and 50
                    // against 100 gives -50.
                    val pct = (revenue - prevRevenue) * 100 / prevRevenue
                    "${if (pct >= 0) "+" else ""}${pct}% к прошлому периоду"
                } else "старт аналитики"
                // The line is green only when there is previous revenue and the current revenue is
                // not lower than it.
                deltaText.setTextColor(if (prevRevenue <= 0 || revenue < prevRevenue) 0xFFA8ADB4.toInt() else 0xFF34D07F.toInt())
            } else {
                deltaText.text = "за всё время работы"
                deltaText.setTextColor(0xFFA8ADB4.toInt())
            }
            revenueText.text = "${fmtRubW(revenue)} ₽"
            ordersText.text = "${done.size}"
            avgText.text = "${fmtRubW(avgCheck)} ₽"

            if (period == 0 || period == 1) {
                val days = if (period == 0) 7 else 30
                // Bars run oldest first, one per day from back = days-1 down to 0. Each day
                // matches orders whose raw updated_at string starts with that yyyy-MM-dd key, so
                // unlike the cutoff filter no parsing happens here.
                val points = (days - 1 downTo 0).map { back ->
                    val ts = now - back * 86400000L
                    val key = sdf.format(java.util.Date(ts))
                    val sum = done.filter { (Http.jstr(it, "updated_at") ?: "").startsWith(key) }.sumOf { wrParsePrice(Http.jstr(it, "price")) }
                    labelFmt.format(java.util.Date(ts)) to sum
                }
                barChart.set(points.map { it.second }, points.map { it.first })
            } else {
                val fmt = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.getDefault())
                val monthFmt = java.text.SimpleDateFormat("MM.yy", java.util.Locale.getDefault())
                val months = LinkedHashMap<String, Long>()
                // Keys cover the current month and the eleven before it, inserted oldest first so
                // the LinkedHashMap keeps chart order. In all-time mode the chart therefore shows
                // only these 12 months, while the totals include every done order.
                for (b in 11 downTo 0) {
                    val c = java.util.Calendar.getInstance()
                    c.add(java.util.Calendar.MONTH, -b)
                    months[fmt.format(c.time)] = c.timeInMillis
                }
                val sums = ArrayList<Int>()
                val labels = ArrayList<String>()
                for ((key, ts) in months) {
                    sums.add(done.filter { (Http.jstr(it, "updated_at") ?: "").startsWith(key) }.sumOf { o -> wrParsePrice(Http.jstr(o, "price")) })
                    labels.add(monthFmt.format(java.util.Date(ts)))
                }
                barChart.set(sums, labels)
            }
        }

        content.addView(android.widget.HorizontalScrollView(this@statsScreen).apply {
            isHorizontalScrollBarEnabled = false
            addView(periodChips, LinearLayout.LayoutParams(-2, -2))
        }, LinearLayout.LayoutParams(-1, -2).apply { leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(4) })

        card(content, 10) { ll ->
            sectionTitleIn(ll, "Доход")
            revenueText.textSize = 28f; revenueText.setTypeface(null, Typeface.BOLD); revenueText.setTextColor(0xFF34D07F.toInt())
            ll.addView(revenueText, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
            deltaText.textSize = 12f
            ll.addView(deltaText, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
            ll.addView(barChart, LinearLayout.LayoutParams(-1, dp(170)).apply { topMargin = dp(14) })
        }
        card(content, 10) { ll ->
            ll.addView(LinearLayout(this@statsScreen).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(4), 0, dp(4))
                listOf(ordersText to "Заказы", avgText to "Средний чек").forEach { (t, l) ->
                    addView(LinearLayout(this@statsScreen).apply {
                        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                        addView(t.apply { textSize = 18f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt()); gravity = Gravity.CENTER })
                        addView(TextView(this@statsScreen).apply { text = l; textSize = 12f; setTextColor(0xFFA8ADB4.toInt()); gravity = Gravity.CENTER })
                    }, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
                }
            })
        }

        // The first render fills the texts and chart before the layout is attached and pushed.
        render()

        // A height of 0 with weight 1 lets the scroll area take whatever space the header leaves.
        layout.addView(scroll(content), LinearLayout.LayoutParams(-1, 0).apply { weight = 1f })
        root.addView(layout, LinearLayout.LayoutParams(-1, -1))
        push(root)
    }
}
