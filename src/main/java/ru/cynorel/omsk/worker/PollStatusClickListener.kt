/*
 * Forwards each tap, with the captured views and values, to onPollStatusClick.
 */
package ru.cynorel.omsk.worker

import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * alive is a Ref.BooleanRef held by reference, so the handler sees changes other code makes to it.
 */
class PollStatusClickListener(
    private val activity: MainActivity,
    private val pollStatusBtn: Button,
    private val alive: Ref.BooleanRef,
    private val kindFromWs: String,
    private val lastCheck: TextView
) : View.OnClickListener {

    override fun onClick(view: View) {
        onPollStatusClick(activity, pollStatusBtn, alive, kindFromWs, lastCheck, view)
    }
}
