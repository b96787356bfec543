package ru.cynorel.omsk.worker

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * ref is passed as the holder rather than its element, so clicks see current contents.
 */
class ProfileClickListener8(
    private val ref: Ref.ObjectRef<*>,
    private val items: Array<String>,
    private val index: Int,
    private val list: ArrayList<*>,
    private val layout: LinearLayout,
    private val activity: MainActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        handleClick8(ref, items, index, list, layout, activity, view)
    }
}
