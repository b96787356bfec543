package ru.cynorel.omsk.worker

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * selKind is passed as the holder rather than its element, so clicks see current contents.
 */
class KindPillClickListener(
    private val selKind: Ref.ObjectRef<String>,
    private val kindVals: Array<String>,
    private val index: Int,
    private val pills: ArrayList<TextView>,
    private val transport: LinearLayout,
    private val activity: MainActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        onKindPillClick(selKind, kindVals, index, pills, transport, activity, view)
    }
}
