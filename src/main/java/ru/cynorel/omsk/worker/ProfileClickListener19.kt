package ru.cynorel.omsk.worker

import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Passes the Ref.BooleanRef holder itself, so each click sees the flag's current value.
 */
class ProfileClickListener19(
    private val activity: MainActivity,
    private val button: Button,
    private val flag: Ref.BooleanRef,
    private val text: String,
    private val textView: TextView
) : View.OnClickListener {

    override fun onClick(view: View) {
        handleClick19(activity, button, flag, text, textView, view)
    }
}
