/*
 * Picks the start screen from the profile text that api.me() returns, and for approved users
 * builds a tab screen: a WFrameLike content area above a nav bar. goHome routes to the anketa,
 * pending or tabs screen. showTabs rebuilds the whole layout on every tab switch by calling itself
 * with the new index. It then loads the chosen tab body in a coroutine, showing a skeleton first
 * and an error view if the load throws.
 */
package ru.cynorel.omsk.worker

import android.widget.LinearLayout
import kotlinx.coroutines.launch
import ru.cynorel.omsk.core.Http

/** Корневая навигация + нижняя таб-панель. Состав табов зависит от роли. */
fun MainActivity.goHome(tabIdx: Int = 0) { scope.launch {
    // A failed request counts as a missing profile, so it routes to an empty anketa.
    val me = try { api.me() } catch (e: Exception) { null }
    // A reply is parsed only if its trimmed text starts with a brace; anything else, including
    // null, counts as no profile.
    val isJson = me != null && me.trim().startsWith("{")
    val kind = if (isJson) Http.jstr(me!!, "kind").orEmpty() else ""
    val status = if (isJson) Http.jstr(me!!, "status").orEmpty() else ""
    when {
        !isJson -> anketaScreen(null, "") // профиль не получен — открываем анкету
        status == "approved" -> showTabs(kind, tabIdx)
        status == "pending" -> pendingScreen(me!!)
        else -> anketaScreen(me, status)
    }
} }

fun MainActivity.showTabs(kind: String, idx: Int) {
    val isDisp = kind == "dispatcher"
    // Диспетчер: Заявки · Заказы · Профиль. Остальные: Главная · Заказы · Карта · Профиль.
    val titles = if (isDisp) arrayOf("Заявки", "Заказы", "Профиль") else arrayOf("Главная", "Заказы", "Карта", "Профиль")
    // The icon order must match the titles, since navBar receives both arrays and the selected
    // index.
    val icons = if (isDisp) intArrayOf(R.drawable.ic_nav_orders, R.drawable.ic_nav_feed, R.drawable.ic_nav_profile)
                else intArrayOf(R.drawable.ic_nav_feed, R.drawable.ic_nav_orders, ru.cynorel.omsk.core.R.drawable.ic_nav_map, R.drawable.ic_nav_profile)
    val wrap = bg()
    val col = column(); wrap.addView(col, LinearLayout.LayoutParams(-1, -1))
    val tab = WFrameLike(this)
    fun selectTab(i: Int) { if (i != idx) showTabs(kind, i) }        // повторный выбор текущего таба ничего не делает
    col.addView(tab.view, LinearLayout.LayoutParams(-1, 0).also { it.weight = 1f })
    col.addView(navBar(idx, titles, icons, ::selectTab), LinearLayout.LayoutParams(-1, -2))
    replace(wrap)
    scope.launch {
        try {
            // The skeleton fills the container while the body loads; any exception from the body
            // replaces it with the error view.
            tab.skeleton()
            when {
                // For a dispatcher, indexes 0 and 1 are requests and my orders; otherwise 0, 1 and
                // 2 are dashboard, orders and map. Any other index, for either role, opens the
                // profile.
                isDisp && idx == 0 -> dispatchBody(tab)
                isDisp && idx == 1 -> myOrdersBody(tab)
                isDisp && idx == 2 -> profileTabBody(kind, tab)
                !isDisp && idx == 0 -> dashboardHomeBody(tab, kind)
                !isDisp && idx == 1 -> ordersTabBody(tab)
                !isDisp && idx == 2 -> mapTabBody(tab, kind)
                else -> profileTabBody(kind, tab)
            }
        } catch (e: Exception) { tab.error(e.message) }
    }
}
