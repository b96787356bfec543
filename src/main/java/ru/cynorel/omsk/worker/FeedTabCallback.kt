package ru.cynorel.omsk.worker

import android.widget.LinearLayout
import java.util.HashSet
import kotlin.jvm.internal.Ref

/**
 * Holds the arguments so runFeedTabCallback can run later as a () -> Any?; counter is shared by
 * reference.
 */
class FeedTabCallback(
    private val counter: Ref.IntRef,
    private val count: Int,
    private val firstLayout: LinearLayout,
    private val activity: MainActivity,
    private val secondLayout: LinearLayout,
    private val items: List<*>,
    private val ids: HashSet<*>,
    private val otherItems: List<*>
) : () -> Any? {
    override fun invoke(): Any? {
        return runFeedTabCallback(counter, count, firstLayout, activity, secondLayout, items, ids, otherItems)
    }
}
