package ru.cynorel.omsk.worker

import android.widget.LinearLayout
import java.util.HashSet
import kotlin.jvm.internal.Ref

/**
 * Holds the arguments so runFeedTabCallback can run later as a () -> Any?; sub is shared by
 * reference.
 */
class FeedTabCallback(
    private val sub: Ref.IntRef,
    private val tab: Int,
    private val chipsBox: LinearLayout,
    private val activity: MainActivity,
    private val listBox: LinearLayout,
    private val feed: List<String>,
    private val responded: HashSet<Int>,
    private val mine: List<String>
) : () -> Any? {
    override fun invoke(): Any? {
        return runFeedTabCallback(sub, tab, chipsBox, activity, listBox, feed, responded, mine)
    }
}
