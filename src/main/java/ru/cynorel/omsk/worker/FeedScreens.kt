/*
 * Builds the worker's home dashboard, the two-tab orders screen, the "my orders" screen and the
 * order detail screen from JSON strings returned by api, plus the small parsers they share. The
 * three list screens fetch their data first, then clear the body and attach a newly built
 * scrolling column. Their refresh buttons launch dashboardHomeBodyTask, ordersTabBodyTask or
 * myOrdersBodyTask in scope. Each order travels as its raw JSON string from a card to the detail
 * screen, and every reader pulls fields with Http.jstr or Http.jint. parseDetails splits the
 * details text into labeled lines, and eventsRaw cuts out the events array for workerStepper,
 * while respondedSet turns the responses list into the order ids that mark feed cards as answered.
 */
package ru.cynorel.omsk.worker

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import ru.cynorel.omsk.core.Http
import ru.cynorel.omsk.core.R

/**
 * Stage labels in timeline order. workerStepper uses the array index as the stage number (new 0,
 * confirmed 1, en_route 2, done 3), so reordering the entries changes which rows show as reached.
 */
private val WSTAGES = arrayOf(
    "new" to "Назначена",
    "confirmed" to "Подтверждена",
    "en_route" to "В работе",
    "done" to "Завершена",
)

/**
 * Renders the home tab into body, and kind is only passed on to showTabs and the refresh task.
 * Each request has its own catch, so a failed call gives an empty value and the screen still
 * renders with zero counters and an empty feed.
 */
suspend fun MainActivity.dashboardHomeBody(body: WFrameLike, kind: String) {
    // The leading '{' check means an empty string from a failed call, or any body that is not an
    // object, gives an empty name and a rating of "0".
    val me = try { api.me() } catch (e: Exception) { "" }
    val full = if (me.trim().startsWith("{")) Http.jstr(me, "full_name") ?: "" else ""
    val rating = if (me.trim().startsWith("{")) Http.jstr(me, "rating_avg") ?: "0" else "0"
    val feed = try { Http.jarr(api.feed()) } catch (e: Exception) { emptyList() }
    val mine = try { Http.jarr(api.myOrders()) } catch (e: Exception) { emptyList() }
    val resp = try { api.myResponses() } catch (e: Exception) { "" }
    // Ids of orders that already have a live response, used below to mark feed cards.
    val responded = respondedSet(resp)

    // Every network await finishes before this clear, so the previous content stays visible until
    // the new data is ready.
    body.clear()
    val col = column()
    col.setPadding(0, dp(4), 0, dp(20))

    // ── Шапка: аватар + приветствие + звонок
    val head = LinearLayout(this)
    head.orientation = LinearLayout.HORIZONTAL
    head.gravity = Gravity.CENTER_VERTICAL
    head.setPadding(dp(16), dp(8), dp(16), dp(0))
    head.addView(
        avatar(full.ifBlank { "Исполнитель" }, 46),
        LinearLayout.LayoutParams(dp(46), dp(46)),
    )
    val hg = LinearLayout(this)
    hg.orientation = LinearLayout.VERTICAL
    hg.setPadding(dp(12), 0, 0, 0)
    hg.addView(TextView(this).apply {
        // The greeting shows only the first space-separated word of full_name, so a two-word name
        // shows just its first word.
        text = if (full.isBlank()) "Исполнитель" else full.split(" ").first()
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt())
    })
    hg.addView(TextView(this).apply {
        text = "Рейтинг: ★ $rating"
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFF5C518.toInt())
    })
    // With zero width and weight 1, the text column takes the leftover space and pushes the bell
    // to the right end of the row.
    head.addView(hg, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.weight = 1f })
    val bellIb = ImageView(this).apply {
        setImageResource(R.drawable.ic_menu_bell)
        setColorFilter(0xFFFFA724.toInt())
        setPadding(dp(8), dp(6), dp(4), dp(6))
        setOnClickListener { notificationsScreen() }
    }
    head.addView(bellIb, LinearLayout.LayoutParams(dp(38), dp(36)))
    col.addView(head, LinearLayout.LayoutParams(-1, -2))

    // ── Заработок и статистика по моим заказам
    val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
    var earnedToday = 0
    var allPaid = 0
    var doneCount = 0
    var activeCount = 0
    // One pass over the assigned orders fills all four counters. Done orders add their price to
    // the lifetime total, and also to today's total when updated_at starts with today's date;
    // confirmed and en_route orders count as active. Example: two done orders at 1500 and 700,
    // with only the first updated today, give earnedToday 1500, allPaid 2200 and doneCount 2.
    for (o in mine) {
        val st = Http.jstr(o, "status") ?: ""
        // Prices arrive as free text, and wrParsePrice reduces each one to an Int so it can be
        // summed.
        val pr = wrParsePrice(Http.jstr(o, "price"))
        if (st == "done") {
            doneCount++
            allPaid += pr
            val d = Http.jstr(o, "updated_at") ?: ""
            if (d.startsWith(today)) earnedToday += pr
        }
        if (st == "confirmed" || st == "en_route") activeCount++
    }

    // Tapping the card opens statsScreen, while the withdraw button inside it has its own listener
    // that opens payStubScreen.
    card(col, 12) { ll ->
        sectionTitleIn(ll, "Сегодня заработано")
        ll.addView(TextView(this@dashboardHomeBody).apply {
            text = fmtRubW(earnedToday) + " ₽"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
            setTypeface(null, Typeface.BOLD); setTextColor(0xFF34D07F.toInt())
            setPadding(0, dp(4), 0, 0)
        })
        val withdraw = glassButton("Вывод средств")
        ll.addView(
            withdraw,
            LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(12) },
        )
        withdraw.setOnClickListener { payStubScreen() }
        ll.setOnClickListener { statsScreen() }
    }

    card(col, 10) { ll ->
        val stats = LinearLayout(this@dashboardHomeBody)
        stats.orientation = LinearLayout.HORIZONTAL
        stats.setPadding(0, dp(4), 0, dp(4))
        // Three equal-weight cells: the done count, the active count and the lifetime total with
        // thousands spaces. Unlike today's figure above, the total carries no currency sign.
        listOf(
            doneCount.toString() to "Выполнено",
            activeCount.toString() to "Активные",
            fmtRubW(allPaid) to "Общий доход",
        ).forEach { (n, l) ->
            val cell = LinearLayout(this@dashboardHomeBody)
            cell.orientation = LinearLayout.VERTICAL
            cell.gravity = Gravity.CENTER
            cell.addView(TextView(this@dashboardHomeBody).apply {
                text = n; setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt())
            })
            cell.addView(TextView(this@dashboardHomeBody).apply {
                text = l; setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(0xFFA8ADB4.toInt())
            })
            stats.addView(cell, LinearLayout.LayoutParams(0, -2).also { it.weight = 1f })
        }
        ll.addView(stats)
    }

    // ── Доступные заказы
    val titleRow = LinearLayout(this)
    titleRow.orientation = LinearLayout.HORIZONTAL
    titleRow.gravity = Gravity.CENTER_VERTICAL
    titleRow.setPadding(dp(16), dp(6), dp(16), dp(0))
    titleRow.addView(TextView(this).apply {
        text = "Доступные заказы"
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt())
    }, LinearLayout.LayoutParams(0, -2).also { it.weight = 1f })
    titleRow.addView(TextView(this).apply {
        text = "Смотреть все"
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFFFA724.toInt())
        setOnClickListener { showTabs(kind, 1) }
    })
    col.addView(titleRow, LinearLayout.LayoutParams(-1, -2))

    val listBox = column(); col.addView(listBox, LinearLayout.LayoutParams(-1, -2))
    if (feed.isEmpty()) {
        card(listBox, 8) { ll ->
            text(ll, "Свободных заказов пока нет", 15f, true)
            text(ll, "Новые заказы появятся здесь — можно обновить.", 13f, false, 0xFFA8ADB4.toInt())
        }
    } else {
        // Home shows only the first three feed orders. The lookup uses -1 for a missing id, and
        // feedCardInto itself skips orders that have no id. onSent is a no-op here.
        for (o in feed.take(3)) {
            feedCardInto(listBox, o, responded.contains(Http.jint(o, "id") ?: -1)) { }
        }
    }

    col.addView(
        glassButton("Обновить"),
        LinearLayout.LayoutParams(-1, -2).also { it.leftMargin = dp(16); it.rightMargin = dp(16); it.topMargin = dp(14) },
    )
    // The button was added just above, so it is the last child. Its click relaunches
    // dashboardHomeBodyTask with the same body and kind.
    col.getChildAt(col.childCount - 1).setOnClickListener {
        scope.launch { dashboardHomeBodyTask(this@dashboardHomeBody, body, kind) }
    }
    // col is wrapped by scroll() before it is attached, so the whole dashboard scrolls as one.
    body.view.addView(scroll(col), LinearLayout.LayoutParams(-1, -1))
}

// ───────── Заказы: две вкладки (Доступные / Мои) ─────────
suspend fun MainActivity.ordersTabBody(body: WFrameLike) {
    // Fetches the feed, the assigned orders and the responses once. The chip row then switches
    // between these lists without refetching; new data comes only through the refresh button. Each
    // failed call becomes an empty list.
    val feed = try { Http.jarr(api.feed()) } catch (e: Exception) { emptyList() }
    val mine = try { Http.jarr(api.myOrders()) } catch (e: Exception) { emptyList() }
    val resp = try { api.myResponses() } catch (e: Exception) { "" }
    val responded = respondedSet(resp)

    body.clear()
    val col = column()
    col.setPadding(0, dp(4), 0, dp(20))
    bigTitle(col, "Заказы", null)

    val chipsBox = LinearLayout(this)
    chipsBox.orientation = LinearLayout.HORIZONTAL
    val listBox = column()
    // Shared mutable tab index, starting at 0 so "Доступные" is selected first. The same Ref goes
    // into every chip callback, which lets a chip click change what the next render shows.
    val sub = Ref.IntRef()
    // chipsBox and listBox are filled here before they are attached; both are added to col below.
    ordersTabRender(sub, chipsBox, listBox, feed, responded, mine)

    // The chips sit in a horizontal scroller so they stay reachable when their total width exceeds
    // the screen.
    val scroll = HorizontalScrollView(this)
    scroll.isHorizontalScrollBarEnabled = false
    scroll.addView(chipsBox, LinearLayout.LayoutParams(-2, -2))
    col.addView(scroll, LinearLayout.LayoutParams(-1, -2).also { it.leftMargin = dp(16); it.rightMargin = dp(16); it.topMargin = dp(4) })
    col.addView(listBox, LinearLayout.LayoutParams(-1, -2))

    col.addView(
        glassButton("Обновить"),
        LinearLayout.LayoutParams(-1, -2).also { it.leftMargin = dp(16); it.rightMargin = dp(16); it.topMargin = dp(14) },
    )
    col.getChildAt(col.childCount - 1).setOnClickListener {
        scope.launch { ordersTabBodyTask(this@ordersTabBody, body) }
    }
    body.view.addView(scroll(col), LinearLayout.LayoutParams(-1, -1))
}

// Both the chip row and the list are rebuilt on every call. Each chip's click (FeedTabCallback) sets
// sub first and then calls ordersTabRender() again.
fun MainActivity.ordersTabRender(sub: Ref.IntRef, chipsBox: LinearLayout, listBox: LinearLayout, feed: List<String>, responded: java.util.HashSet<Int>, mine: List<String>) {
    // The selected flag for each chip is recomputed from sub.element on every render, so only the
    // current tab's chip is highlighted.
    chipsBox.removeAllViews()
    listOf(0 to "Доступные", 1 to "Мои заказы").forEach { (i, l) ->
        chipsBox.addView(
            chip(l, sub.element == i, FeedTabCallback(sub, i, chipsBox, this, listBox, feed, responded, mine)::invoke),
            LinearLayout.LayoutParams(-2, -2).also { it.rightMargin = dp(8) },
        )
    }
    listBox.removeAllViews()
    // Tab 0 lists every feed order, not just three as on home. Any other value of sub shows the
    // assigned orders, and each branch falls back to emptyBox when its list is empty.
    if (sub.element == 0) {
        if (feed.isEmpty()) emptyBox(listBox, "Свободных заказов нет", "Новые заказы появятся здесь")
        else feed.forEach { o ->
            feedCardInto(listBox, o, responded.contains(Http.jint(o, "id") ?: -1)) { }
        }
    } else {
        if (mine.isEmpty()) emptyBox(listBox, "Пока пусто", "Откликнитесь на заказ во вкладке «Доступные»")
        else mine.forEach { o -> mineCardInto(listBox, o) }
    }
}

/**
 * Stores tab in the shared Ref before re-rendering, because ordersTabRender reads sub.element to
 * choose both the highlighted chip and the list. It re-renders from the same captured lists and
 * always returns null.
 */
fun runFeedTabCallback(sub: Ref.IntRef, tab: Int, chipsBox: LinearLayout, activity: MainActivity, listBox: LinearLayout, feed: List<String>, responded: java.util.HashSet<Int>, mine: List<String>): Any? {
    sub.element = tab
    activity.ordersTabRender(sub, chipsBox, listBox, feed, responded, mine)
    return null
}

// Карточка доступного заказа + кнопка отклика (dialog).
fun MainActivity.feedCardInto(listBox: LinearLayout, o: String, responded: Boolean, onSent: () -> Unit) {
    // An order without an integer id produces no card, since the id is needed for the response
    // dialog.
    val id = Http.jint(o, "id") ?: return
    val service = Http.jstr(o, "service") ?: ""
    val price = Http.jstr(o, "price") ?: ""
    val details = Http.jstr(o, "details") ?: ""
    // parseDetails turns the multi-line details into label-to-value pairs. This card shows only
    // the Откуда, Куда and Когда entries, one row each, and skips any that are missing.
    val parsed = parseDetails(details)
    card(listBox, 10) { ll ->
        val head = LinearLayout(this@feedCardInto)
        head.orientation = LinearLayout.HORIZONTAL
        head.gravity = Gravity.CENTER_VERTICAL
        head.addView(TextView(this@feedCardInto).apply {
            text = "#$id"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFA8ADB4.toInt())
        })
        head.addView(TextView(this@feedCardInto).apply {
            text = service; setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt())
            setPadding(dp(8), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, -2).also { it.weight = 1f })
        // The badge reflects the responded flag at the time the list was built. A successful
        // response updates only the button below, not this badge.
        head.addView(
            badge(
                if (responded) "Отклик отправлен" else "Новая",
                if (responded) 0xFF34D07F.toInt() else 0xFF3B82F6.toInt(),
            ),
        )
        ll.addView(head)

        for (k in listOf("Откуда", "Куда", "Когда")) {
            val v = parsed[k] ?: continue
            val row = LinearLayout(this@feedCardInto)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.addView(View(this@feedCardInto).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // The Откуда dot gets its own color, so origin rows look different from the
                    // other rows.
                    setColor(if (k == "Откуда") 0xFFFFA724.toInt() else 0xFFF5F6F7.toInt())
                }
            }, LinearLayout.LayoutParams(dp(7), dp(7)).also { it.rightMargin = dp(8) })
            row.addView(TextView(this@feedCardInto).apply {
                text = v; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFF5F6F7.toInt())
            })
            ll.addView(row, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(5) })
        }

        val foot = LinearLayout(this@feedCardInto)
        foot.orientation = LinearLayout.HORIZONTAL
        foot.gravity = Gravity.CENTER_VERTICAL
        foot.setPadding(0, dp(10), 0, 0)
        foot.addView(TextView(this@feedCardInto).apply {
            // A blank price shows a negotiable-price placeholder; any other text is shown exactly
            // as sent, without parsing.
            text = if (price.isBlank()) "Цена — по договорённости" else price
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(null, Typeface.BOLD); setTextColor(0xFFFFA724.toInt())
        }, LinearLayout.LayoutParams(0, -2).also { it.weight = 1f })
        val btn = filledButton(if (!responded) "Откликнуться" else "Отклик отправлен")
        // Already-answered orders get a disabled button, so the same order cannot be answered
        // again from this card.
        btn.isEnabled = !responded
        foot.addView(btn, LinearLayout.LayoutParams(-2, -2))
        btn.setOnClickListener {
            // This lambda is the onSent that respondDialog receives. It disables the button,
            // changes its text, then calls this card's own onSent.
            respondDialog(id) { btn.isEnabled = false; btn.text = "Отклик отправлен"; onSent() }
        }
        ll.addView(foot)
        // Tapping anywhere else on the card opens the detail screen with the raw order JSON.
        ll.setOnClickListener { workerOrderDetailView(o) }
    }
}

// Карточка «Моего» заказа в заказах (без кнопок) — тоже тап → деталь.
fun MainActivity.mineCardInto(listBox: LinearLayout, o: String) {
    val id = Http.jint(o, "id") ?: return
    val service = Http.jstr(o, "service") ?: ""
    val price = Http.jstr(o, "price") ?: ""
    // A missing status defaults to "confirmed", the same default the detail screen uses, so the
    // badge and the detail screen agree. A missing id skips the card, as in feedCardInto.
    val st = Http.jstr(o, "status") ?: "confirmed"
    val details = Http.jstr(o, "details") ?: ""
    val parsed = parseDetails(details)
    card(listBox, 10) { ll ->
        val head = LinearLayout(this@mineCardInto)
        head.orientation = LinearLayout.HORIZONTAL
        head.gravity = Gravity.CENTER_VERTICAL
        head.addView(TextView(this@mineCardInto).apply {
            text = "#$id"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFA8ADB4.toInt())
        })
        head.addView(TextView(this@mineCardInto).apply {
            text = service; setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt())
            setPadding(dp(8), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, -2).also { it.weight = 1f })
        head.addView(badge(wrStatusRu(st), wrStatusColor(st)))
        ll.addView(head)
        for (k in listOf("Откуда", "Куда", "Когда")) {
            val v = parsed[k] ?: continue
            val row = LinearLayout(this@mineCardInto)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.addView(View(this@mineCardInto).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (k == "Откуда") 0xFFFFA724.toInt() else 0xFFF5F6F7.toInt())
                }
            }, LinearLayout.LayoutParams(dp(7), dp(7)).also { it.rightMargin = dp(8) })
            row.addView(TextView(this@mineCardInto).apply {
                text = v; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFF5F6F7.toInt())
            })
            ll.addView(row, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(5) })
        }
        // Unlike the feed card, a blank price here shows nothing rather than a placeholder.
        if (price.isNotBlank()) text(ll, price, 15f, true, 0xFFFFA724.toInt())
        ll.setOnClickListener { workerOrderDetailView(o) }
    }
}

// ───────── Экран-деталь заказа исполнителя ─────────
fun MainActivity.workerOrderDetailView(o: String) {
    // A missing id becomes 0 here instead of aborting, so the screen still opens; the action
    // buttons below send that 0.
    val id = Http.jint(o, "id") ?: 0
    val service = Http.jstr(o, "service") ?: ""
    val price = Http.jstr(o, "price") ?: ""
    val st = Http.jstr(o, "status") ?: "confirmed"
    val details = Http.jstr(o, "details") ?: ""
    val created = fmt(Http.jstr(o, "created_at"))
    val clientName = Http.jstr(o, "client_name") ?: ""
    val clientPhone = Http.jstr(o, "client_phone") ?: ""
    val parsed = parseDetails(details)

    // The screen is a new layer: a background holding the header and a weighted scroll area, shown
    // with push() at the end.
    val f = bg()
    val lay = column()
    lay.addView(header("Детали заказа", true), LinearLayout.LayoutParams(-1, -2))
    val col = column()
    col.setPadding(0, dp(4), 0, dp(24))

    // состояние
    card(col, 6) { ll ->
        val row = LinearLayout(this@workerOrderDetailView)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.addView(LinearLayout(this@workerOrderDetailView).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@workerOrderDetailView).apply {
                text = service; setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt())
            })
            addView(TextView(this@workerOrderDetailView).apply {
                text = "#$id · $created"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(0xFFA8ADB4.toInt())
            })
        }, LinearLayout.LayoutParams(0, -2).also { it.weight = 1f })
        row.addView(badge(wrStatusRu(st), wrStatusColor(st)))
        ll.addView(row)
    }
    // Маршрут
    val from = parsed["Откуда"] ?: ""
    val to = parsed["Куда"] ?: ""
    // The route card appears when at least one endpoint is known. Inside it, return@forEach skips
    // the empty endpoint's row and ends only that iteration.
    if (from.isNotEmpty() || to.isNotEmpty()) {
        card(col, 10) { ll ->
            sectionTitleIn(ll, "Маршрут")
            listOf(
                Triple("Подача", from, true),
                Triple("Назначение", to, false),
            ).forEach { (lbl, v, isFrom) ->
                if (v.isEmpty()) return@forEach
                ll.addView(LinearLayout(this@workerOrderDetailView).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(6), 0, dp(6))
                    addView(View(this@workerOrderDetailView).apply {
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(if (isFrom) 0xFFFFA724.toInt() else 0xFFF5F6F7.toInt())
                        }
                    }, LinearLayout.LayoutParams(dp(9), dp(9)).also { it.rightMargin = dp(10) })
                    addView(LinearLayout(this@workerOrderDetailView).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(TextView(this@workerOrderDetailView).apply {
                            text = lbl; setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                            setTextColor(0xFFA8ADB4.toInt())
                        })
                        addView(TextView(this@workerOrderDetailView).apply {
                            text = v; setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                            setTextColor(0xFFF5F6F7.toInt())
                        })
                    })
                }, LinearLayout.LayoutParams(-1, -2))
            }
        }
    }
    // Детали услуги
    card(col, 10) { ll ->
        sectionTitleIn(ll, "Информация о заказе")
        // Keys are shown in this fixed order, and keys absent from the details are skipped. Any
        // other keys parseDetails found, "Задача" included, are not shown in this card.
        for (k in listOf("Тариф", "Когда", "Предметы", "Доп. опции", "Комментарий")) {
            val v = parsed[k] ?: continue
            ll.addView(LinearLayout(this@workerOrderDetailView).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(7), 0, dp(7))
                addView(TextView(this@workerOrderDetailView).apply {
                    // The Тариф entry is displayed under the label "Транспорт"; the map key itself
                    // is unchanged.
                    text = if (k == "Тариф") "Транспорт" else k
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFA8ADB4.toInt())
                }, LinearLayout.LayoutParams(dp(120), -2))
                addView(TextView(this@workerOrderDetailView).apply {
                    text = v; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFF5F6F7.toInt())
                }, LinearLayout.LayoutParams(0, -2).also { it.weight = 1f })
            }, LinearLayout.LayoutParams(-1, -2))
        }
    }
    // Оплата
    card(col, 10) { ll ->
        val row = LinearLayout(this@workerOrderDetailView)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.addView(TextView(this@workerOrderDetailView).apply {
            text = "Оплата"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f); setTextColor(0xFFA8ADB4.toInt())
        }, LinearLayout.LayoutParams(0, -2).also { it.weight = 1f })
        row.addView(TextView(this@workerOrderDetailView).apply {
            text = if (price.isBlank()) "по договорённости" else price
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
            setTypeface(null, Typeface.BOLD); setTextColor(0xFFFFA724.toInt())
        })
        ll.addView(row)
    }
    // Клиент + звонок
    if (clientName.isNotBlank() || clientPhone.isNotBlank()) {
        card(col, 10) { ll ->
            sectionTitleIn(ll, "Клиент")
            if (clientName.isNotBlank()) text(ll, clientName, 15f, true)
            if (clientPhone.isNotBlank()) {
                val call = filledButton("Позвонить клиенту · $clientPhone")
                ll.addView(call, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(8) })
                call.setOnClickListener {
                    try {
                        // Keeps only digits and '+', so "8 (123) 45-67" dials "81234567".
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call. If no activity handles the intent, startActivity throws
                        // and the toast is shown instead.
                        val num = clientPhone.replace(Regex("[^0-9+]"), "")
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num")))
                    } catch (e: Exception) {
                        toast("Не удалось открыть набор")
                    }
                }
            }
        }
    }
    // Таймлайн этапов
    card(col, 10) { ll ->
        sectionTitleIn(ll, "Этапы работы")
        // eventsRaw cuts the events array text out of the order JSON so workerStepper can find the
        // furthest status.
        ll.addView(workerStepper(eventsRaw(o)))
    }
    // CTA
    if (st == "confirmed") {
        val b = filledButton("Выехать")
        col.addView(b, LinearLayout.LayoutParams(-1, -2).also { it.leftMargin = dp(16); it.rightMargin = dp(16); it.topMargin = dp(14) })
        // The button is disabled and relabeled before the coroutine starts, so repeated taps while
        // saving do not launch a second request. The button itself is passed to
        // workerOrderDetailDepart along with the id.
        b.setOnClickListener { b.isEnabled = false; b.text = "Сохраняем…"; scope.launch { workerOrderDetailDepart(this@workerOrderDetailView, id, b) } }

        val nav = glassButton("Маршрут до клиента")
        col.addView(nav, LinearLayout.LayoutParams(-1, -2).also { it.leftMargin = dp(16); it.rightMargin = dp(16); it.topMargin = dp(8) })
        // Opens the map view for this order using the same raw JSON.
        nav.setOnClickListener { mapTabBodyForOrder(o) }
    }
    if (st == "en_route") {
        val b = filledButton("Завершить заказ")
        col.addView(b, LinearLayout.LayoutParams(-1, -2).also { it.leftMargin = dp(16); it.rightMargin = dp(16); it.topMargin = dp(14) })
        // Same guard as the depart button. The unparsed price text is also passed to
        // workerOrderDetailFinish.
        b.setOnClickListener { b.isEnabled = false; b.text = "Сохраняем…"; scope.launch { workerOrderDetailFinish(this@workerOrderDetailView, id, price, b) } }
    }

    // Zero height with weight 1 lets the scroll area fill all the space below the header.
    lay.addView(scroll(col), LinearLayout.LayoutParams(-1, 0).also { it.weight = 1f })
    f.addView(lay, LinearLayout.LayoutParams(-1, -1))
    push(f)
}

/**
 * Returns the ids of orders this worker has a sent or chosen response for. Only a body starting
 * with '[' is parsed, so an empty string from a failed call gives an empty set. Rows with any
 * other status, such as "withdrawn", are left out, as are rows without an integer order_id.
 */
fun respondedSet(respJson: String): java.util.HashSet<Int> {
    val s = java.util.HashSet<Int>()
    if (respJson.trim().startsWith("[")) {
        for (r in Http.jarr(respJson)) {
            val id = Http.jint(r, "order_id") ?: continue
            val st = Http.jstr(r, "status") ?: ""
            if (st == "sent" || st == "chosen") s.add(id)
        }
    }
    return s
}

/** An order still being worked on: confirmed or en_route, as home's «Активные» counts them. */
fun isActiveOrder(o: String): Boolean = Http.jstr(o, "status") in listOf("confirmed", "en_route")

/**
 * Appends a centered two-line placeholder to parent; used when a tab's list is empty.
 */
fun MainActivity.emptyBox(parent: LinearLayout, title: String, sub: String) {
    val b = column()
    b.gravity = Gravity.CENTER
    b.setPadding(dp(24), dp(50), dp(24), dp(24))
    b.addView(TextView(this).apply {
        text = title; setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt())
    })
    b.addView(TextView(this).apply {
        text = sub; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFA8ADB4.toInt())
        gravity = Gravity.CENTER; setPadding(0, dp(6), 0, dp(14))
    })
    parent.addView(b, LinearLayout.LayoutParams(-1, -2))
}

/**
 * Keeps only the digits of a free-text price, and at most the first seven, which keeps the result
 * below Int.MAX_VALUE. Example: "1 500 ₽" gives 1500. Null, blank or digit-free text gives 0.
 */
fun MainActivity.wrParsePrice(s: String?): Int {
    if (s.isNullOrBlank()) return 0
    val digits = s.filter { it.isDigit() }
    return digits.take(7).toIntOrNull() ?: 0
}

/**
 * Adds a space before each digit whose count of remaining characters (itself included) is a
 * multiple of three, giving thousands grouping. Example: 1234567 has length 7, so a space goes in
 * at i=1 (6%3==0) and at i=4, giving "1 234 567". Values under 1000 come back unchanged.
 */
fun MainActivity.fmtRubW(v: Int): String {
    val s = v.toString()
    val sb = StringBuilder()
    for ((i, c) in s.withIndex()) {
        if (i > 0 && (s.length - i) % 3 == 0) sb.append(' ')
        sb.append(c)
    }
    return sb.toString()
}

// Диалог отклика с комментарием.
fun MainActivity.respondDialog(id: Int, onSent: () -> Unit) {
    // The comment field is optional. respondDialogSend reads its text after the positive button is
    // pressed, not this method.
    val inp = EditText(this)
    inp.hint = "Коротко о себе или комментарий (необязательно)"
    inp.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
    inp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
    inp.setTextColor(0xFFF5F6F7.toInt()); inp.setHintTextColor(0xFFA8ADB4.toInt())
    inp.background = GradientDrawable().apply { setColor(0xFF1B1D21.toInt()); cornerRadius = dp(14).toFloat(); setStroke(dp(1), 0xFF2B2E34.toInt()) }
    inp.setPadding(dp(14), dp(12), dp(14), dp(12))
    inp.minLines = 2
    val wrap = FrameLayout(this).apply { setPadding(dp(16), dp(10), dp(16), 0) }
    wrap.addView(inp, LinearLayout.LayoutParams(-1, -2))
    // The positive button launches respondDialogSend in scope with the id, the input field and
    // onSent. The negative button has a null listener, so it only dismisses the dialog.
    AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("Откликнуться на заказ #$id")
        .setView(wrap)
        .setPositiveButton("Отправить") { _, _ -> scope.launch { respondDialogSend(this@respondDialog, id, inp, onSent) } }
        .setNegativeButton("Отмена", null)
        .show()
}

// ── Мои заказы + заявки, которые я отправил ──
suspend fun MainActivity.myOrdersBody(body: WFrameLike) {
    val mine = Http.jarr(api.myOrders())
    val respRaw = try { api.myResponses() } catch (e: Exception) { "" }
    // Responses are read only when the body starts like a JSON array; otherwise the responses
    // section below is left out.
    val responses = if (respRaw.trim().startsWith("[")) Http.jarr(respRaw) else emptyList()

    body.clear()
    val col = column()
    col.setPadding(0, dp(4), 0, dp(20))
    // The subtitle counts confirmed and en_route orders through isActiveOrder; with no assigned
    // orders it shows a placeholder instead.
    bigTitle(
        col,
        "Мои заказы",
        if (mine.isEmpty()) "Назначений пока нет" else "В работе: ${mine.count(::isActiveOrder)}",
    )

    // The empty-state block appears only when both lists are empty. With responses alone, only the
    // responses section is shown.
    if (mine.isEmpty() && responses.isEmpty()) {
        val b = column()
        b.gravity = Gravity.CENTER
        b.setPadding(dp(24), dp(50), dp(24), dp(24))
        b.addView(TextView(this).apply {
            text = "Пока пусто"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt())
        })
        b.addView(TextView(this).apply {
            text = "Откликнитесь на заявку в Ленте — назначения появятся здесь"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFA8ADB4.toInt())
            gravity = Gravity.CENTER; setPadding(0, dp(6), 0, 0)
        })
        col.addView(b, LinearLayout.LayoutParams(-1, -2))
    }

    // === Моё задание: назначенные мне заказы ===
    mine.forEach { o -> mineCardInto(col, o) }

    // === Мои отклики ===
    if (responses.isNotEmpty()) {
        sectionTitle(col, "Мои отклики")
        // Every response is listed whatever its status, unlike respondedSet, which keeps only sent
        // and chosen. Rows without an order_id are skipped.
        for (r in responses) {
            val oid = Http.jint(r, "order_id") ?: continue
            val svc = Http.jstr(r, "service") ?: ""
            val st = Http.jstr(r, "status") ?: ""
            card(col, 8) { ll ->
                val row = LinearLayout(this@myOrdersBody)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                row.addView(TextView(this@myOrdersBody).apply {
                    text = svc; setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt())
                }, LinearLayout.LayoutParams(0, -2).also { it.weight = 1f })
                // Known statuses get Russian labels; any other value is shown as its raw status
                // text.
                val label = when (st) {
                    "sent" -> "Ожидает выбора"; "chosen" -> "Выбран ✓"; "withdrawn" -> "Отозван"; else -> st
                }
                row.addView(badge(label, if (st == "chosen") 0xFF34D07F.toInt() else 0xFFA8ADB4.toInt()))
                ll.addView(row)
                text(ll, "Заявка #$oid", 12f, false, 0xFFA8ADB4.toInt())
            }
        }
    }

    // Кнопка «Обновить»
    col.addView(
        glassButton("Обновить"),
        LinearLayout.LayoutParams(-1, -2).also { it.leftMargin = dp(16); it.rightMargin = dp(16); it.topMargin = dp(14) },
    )
    col.getChildAt(col.childCount - 1).setOnClickListener {
        scope.launch { myOrdersBodyTask(this@myOrdersBody, body) }
    }
    body.view.addView(scroll(col), LinearLayout.LayoutParams(-1, -1))
}

// Вырезает из JSON заказа сырой фрагмент массива events (с учётом строк и вложенных скобок).
fun eventsRaw(json: String): String {
    // This is a text scan, not a JSON parse. It takes the first occurrence of the quoted key
    // "events" and the first '[' after it, and returns "" when either is missing.
    val keyIdx = json.indexOf("\"events\"")
    if (keyIdx < 0) return ""
    val lb = json.indexOf('[', keyIdx)
    if (lb < 0) return ""
    // depth counts open brackets outside strings. inStr tracks whether the scan is inside a
    // string, and esc whether the previous character was a backslash, so brackets and escaped
    // quotes inside strings are ignored. Example: [{"t":"a]\"b"}] comes back whole, because the
    // ']' and \" inside the string leave depth unchanged.
    var depth = 0; var inStr = false; var esc = false
    for (i in lb until json.length) {
        val c = json[i]
        if (inStr) {
            if (esc) esc = false else if (c == '\\') esc = true else if (c == '"') inStr = false
            continue
        }
        when (c) {
            '"' -> inStr = true
            '[' -> depth++
            ']' -> { depth--; if (depth == 0) return json.substring(lb, i + 1) }
        }
    }
    // Reached when no matching ']' is found, such as in truncated JSON; the caller then gets an
    // empty string.
    return ""
}

/**
 * Parses "Key: value" lines into an insertion-ordered map, splitting at the first colon, so
 * "Когда: 10:30" gives key Когда and value "10:30". Blank lines and empty values are skipped, and
 * a repeated key keeps its last value but its first position. A line with no colon, or a colon at
 * the start, is stored as "Задача" only while the map is still empty; later such lines are
 * dropped.
 */
fun parseDetails(details: String): Map<String, String> {
    val map = LinkedHashMap<String, String>()
    for (ln in details.split("\n")) {
        val t = ln.trim()
        if (t.isEmpty()) continue
        val idx = t.indexOf(":")
        if (idx <= 0) {
            if (map.isEmpty()) map["Задача"] = t
            continue
        }
        val k = t.substring(0, idx).trim()
        val v = t.substring(idx + 1).trim()
        if (v.isEmpty()) continue
        map[k] = v
    }
    return map
}

// Таймлайн этапов заказа по самому дальнему статусу из событий. Возвращает вертикальный блок.
fun MainActivity.workerStepper(eventsJson: String): LinearLayout {
    val wrap = column()
    // stage holds the highest stage index found across all events, so events that arrive out of
    // order still give the furthest stage.
    var stage = 0
    for (ev in Http.jarr(eventsJson)) {
        // Only new_status values made of lowercase letters and underscores match, and events
        // without one are skipped. Statuses other than the three mapped ones count as 0. Example:
        // events for confirmed and then en_route give stage 2.
        val m = Regex("\"new_status\"\\s*:\\s*\"([a-z_]+)\"").find(ev) ?: continue
        val s = m.groupValues[1]
        val v = when (s) { "confirmed" -> 1; "en_route" -> 2; "done" -> 3; else -> 0 }
        if (v > stage) stage = v
    }
    // Rows up to and including stage get the reached styling, and only the row equal to stage is
    // bold. With stage 2, Назначена, Подтверждена and В работе are marked and В работе is bold.
    for (i in WSTAGES.indices) {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.addView(View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i <= stage) 0xFF34D07F.toInt() else 0xFF2B2E34.toInt())
            }
        }, LinearLayout.LayoutParams(dp(11), dp(11)).also { it.rightMargin = dp(10) })
        row.addView(TextView(this).apply {
            text = WSTAGES[i].second
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTypeface(null, if (i == stage) Typeface.BOLD else Typeface.NORMAL)
            setTextColor(if (i <= stage) 0xFFF5F6F7.toInt() else 0xFFA8ADB4.toInt())
        })
        wrap.addView(row, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(7) })
    }
    return wrap
}
