/*
 * Hosts every screen of the app in one FrameLayout and shows a single screen view at a time. push
 * saves the visible view on a stack before swapping in a new one, pop restores the last saved
 * view, and replace drops all history. onCreate takes the shared Http from the App, shows a short
 * splash, then opens sign-in or home depending on Http.isAuthed. Most other methods build
 * dark-themed views and attach them to a given parent. Gallery picking runs pickImage, then
 * onActivityResult, then onPicked, which hands the bitmap to photoListener.
 */
package ru.cynorel.omsk.worker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.cynorel.omsk.core.C
import ru.cynorel.omsk.core.Http
import ru.cynorel.omsk.core.Img

/**
 * Простой стек-навигатор на Views, фоновая работа через корутины.
 */
open class MainActivity : Activity() {

    /**
     * The single host for the current screen; push, pop and replace keep it at one child, and push
     * saves only child 0.
     */
    lateinit var container: FrameLayout
    /**
     * History of screens pushed away, with the most recent one last; pop takes from the end, and
     * replace clears it.
     */
    internal val stack = mutableListOf<View>()
    lateinit var http: Http
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; the scope lives
     * until onDestroy cancels it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + CoroutineName("w"))
    /**
     * Built on first access from http, so touching api before onCreate assigns http throws
     * UninitializedPropertyAccessException.
     */
    val api: Api by lazy { Api(http) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the application object to be App, otherwise this cast throws
        // ClassCastException; it must run before api is first used.
        http = (applicationContext as App).http
        container = FrameLayout(this)
        setContentView(container)
        // Back handling on API 33+: back pops one screen, and finishes the activity when nothing
        // is left to pop. Older versions, and apps not opted in, get onBackPressed below.
        if (Build.VERSION.SDK_INT >= 33) {
            // Only on API 33+: back pops one screen, and finishes the activity when nothing is
            // left to pop. Older versions, and apps not opted in, get onBackPressed below.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { if (stack.isNotEmpty()) pop() else finish() }
        }
        // Сплэш → затем вход либо рабочая оболочка.
        splash { if (!http.isAuthed()) goAuth() else goHome() }
    }

    /** Короткий сплэш на фоне hero-изображения и полупрозрачной вуали. */
    fun splash(next: () -> Unit) {
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF121316.toInt()) }
        ImageView(this).also { iv ->
            iv.setImageResource(ru.cynorel.omsk.core.R.drawable.svc_hero)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            root.addView(iv, LinearLayout.LayoutParams(-1, -1))
        }
        // Veil over the hero image: alpha 0xE6 (230 of 255) leaves the photo only faintly visible
        // under the dark colour.
        View(this).also { it.setBackgroundColor(0xE6121316.toInt()) }.let {
            root.addView(it, LinearLayout.LayoutParams(-1, -1))
        }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        }
        col.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher); scaleType = ImageView.ScaleType.FIT_CENTER
        }, LinearLayout.LayoutParams(dp(112), dp(112)))
        col.addView(TextView(this).apply {
            text = "Переезд Сервис"; textSize = 26f; setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFF5F6F7.toInt()); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(20) })
        col.addView(TextView(this).apply {
            text = "Исполнитель"; textSize = 18f; setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFFFA724.toInt()); gravity = Gravity.CENTER
        })
        col.addView(TextView(this).apply {
            text = "Выполняй заказы и зарабатывай"; textSize = 14f
            setTextColor(0xFFA8ADB4.toInt()); gravity = Gravity.CENTER
        })
        col.addView(TextView(this).apply {
            text = "· · ·"; textSize = 18f; setTextColor(0xFFFFA724.toInt()); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(28) })
        root.addView(col, LinearLayout.LayoutParams(-1, -1))
        container.addView(root, LinearLayout.LayoutParams(-1, -1))
        // After 750 ms the splash is cleared and next runs, but only while the activity is still
        // alive. The splash was added directly rather than pushed, so back can never return to it.
        container.postDelayed({ if (!isFinishing && !isDestroyed) { container.removeAllViews(); next() } }, 750)
    }

    fun push(v: View) {
        // When the container is empty, as it is right after the splash clears it, nothing is saved
        // and the new view becomes the first screen.
        if (container.childCount > 0) stack.add(container.getChildAt(0))
        container.removeAllViews(); container.addView(v)
    }
    fun pop() {
        // With an empty stack this does nothing and the current screen stays.
        if (stack.isNotEmpty()) { container.removeAllViews(); container.addView(stack.removeAt(stack.size - 1)) }
    }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (stack.isNotEmpty()) pop() else super.onBackPressed() }
    /**
     * Clears history, so a later back press finishes the activity instead of returning to earlier
     * screens.
     */
    fun replace(v: View) { container.removeAllViews(); stack.clear(); container.addView(v) }

    // ---- ui helpers ----
    fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
    fun bg() = FrameLayout(this).apply { setBackgroundColor(0xFF121316.toInt()); fitsSystemWindows = true }
    /**
     * isFillViewport stretches short content to the full height. The content is added at full
     * width and wrap-content height, since -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
     */
    fun scroll(content: LinearLayout) = ScrollView(this).apply {
        isFillViewport = true; addView(content, ViewGroup.LayoutParams(-1, -2))
    }
    fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Returns a column holding the top bar, so callers can append their own views below the title.
     * The optional back arrow calls pop.
     */
    fun header(title: String, back: Boolean): LinearLayout {
        val col = column(); col.setBackgroundColor(0xFF121316.toInt())
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(10), dp(14), dp(6))
        }
        if (back) bar.addView(TextView(this).apply {
            text = "←"; textSize = 24f; setTextColor(0xFFF5F6F7.toInt()); setPadding(dp(10), 0, dp(6), 0)
            setOnClickListener { pop() }
        }, LinearLayout.LayoutParams(-2, -2))
        bar.addView(TextView(this).apply {
            text = title; textSize = 18f; setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFF5F6F7.toInt()); setPadding(dp(4), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
        col.addView(bar, LinearLayout.LayoutParams(-1, -2))
        return col
    }

    fun bigTitle(parent: ViewGroup, title: String, sub: String? = null) {
        parent.addView(TextView(this).apply {
            text = title; textSize = 24f; setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFF5F6F7.toInt()); setPadding(dp(16), dp(10), dp(16), 0)
        })
        sub?.let {
            parent.addView(TextView(this).apply {
                text = it; textSize = 14f; setTextColor(0xFFA8ADB4.toInt())
                setPadding(dp(16), dp(4), dp(16), 0)
            })
        }
    }

    fun sectionTitle(parent: ViewGroup, text: String) {
        parent.addView(TextView(this).apply {
            this.text = text; textSize = 15f; setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFF5F6F7.toInt())
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(18); leftMargin = dp(16); bottomMargin = dp(8) })
    }

    /**
     * Setting stateListAnimator to null removes the default Button press elevation, so the flat
     * gradient background is kept.
     */
    fun filledButton(text: String) = Button(this).apply {
        this.text = text; isAllCaps = false; setTextColor(-1); textSize = 15f
        setTypeface(null, Typeface.BOLD)
        background = gradient(0xFFFFA724.toInt(), 0xFFF59331.toInt(), 14); stateListAnimator = null
        setPadding(dp(16), dp(12), dp(16), dp(12))
    }
    fun glassButton(text: String) = Button(this).apply {
        this.text = text; isAllCaps = false; textSize = 15f; setTextColor(0xFFF5F6F7.toInt())
        background = bordered(0, 14, 1); stateListAnimator = null
        setPadding(dp(16), dp(11), dp(16), dp(11))
    }

    fun input(parent: ViewGroup, hint: String, type: Int = InputType.TYPE_CLASS_TEXT, multiline: Boolean = false): EditText {
        val et = EditText(this).apply {
            this.hint = hint
            // The multiline flag and the capitalisation flag exclude each other, and the chosen
            // one is OR-ed into type. The default is TYPE_CLASS_TEXT |
            // TYPE_TEXT_FLAG_CAP_SENTENCES.
            inputType = (if (multiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) or type
            isSingleLine = !multiline; setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); setTextColor(0xFFF5F6F7.toInt())
            setHintTextColor(0xFFA8ADB4.toInt()); setPadding(dp(14), dp(12), dp(14), dp(12))
            background = bordered(0, 14, 1)
        }
        parent.addView(et, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        return et
    }

    /**
     * Adds the label to parent and returns it, so callers can change it later.
     */
    fun label(parent: ViewGroup, text: String) = TextView(this).apply {
        this.text = text; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFFA8ADB4.toInt()); setPadding(dp(4), dp(12), 0, 0)
    }.also { parent.addView(it) }

    fun text(parent: ViewGroup, s: String, size: Float = 14f, bold: Boolean = false, color: Int = 0xFFF5F6F7.toInt()) = TextView(this).apply {
        text = s; textSize = size
        setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)
        setTextColor(color); setPadding(0, dp(3), 0, dp(3))
    }.also { parent.addView(it) }

    /** Тёмная карточка-колонка со скруглёнными углами. */
    fun card(parent: ViewGroup, topMargin: Int = 10, init: (LinearLayout) -> Unit): LinearLayout {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(0xFF1B1D21.toInt()); cornerRadius = dp(16).toFloat() }
            setPadding(dp(16), dp(14), dp(16), dp(14))
            elevation = dp(1).toFloat()
        }
        parent.addView(box, LinearLayout.LayoutParams(-1, -2).apply {
            leftMargin = dp(16); rightMargin = dp(16); this.topMargin = dp(topMargin)
        })
        // init runs after the box is already attached to parent, with the padding and margins set.
        init(box)
        return box
    }

    fun gradient(c1: Int, c2: Int, radius: Int) = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(c1, c2)).apply {
        cornerRadius = dp(radius).toFloat()
    }
    fun bordered(color: Int, radius: Int, width: Int) = GradientDrawable().apply {
        // With width > 0, the fill is always the dark card colour and color is the stroke, where 0
        // selects the default grey. With width 0, color becomes the fill and no stroke is drawn.
        // cornerRadius is set in both branches; glassButton's bordered(0, 14, 1) gives a 1dp grey
        // border with a 14dp radius.
        if (width > 0) { setColor(0xFF1B1D21.toInt()); setStroke(dp(width), if (color == 0) 0xFF2B2E34.toInt() else color) }
        else setColor(color); cornerRadius = dp(radius).toFloat()
    }

    fun chip(text: String, active: Boolean, onClick: (() -> Unit)? = null) = TextView(this).apply {
        this.text = text; textSize = 13f
        setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
        setTextColor(if (active) -1 else 0xFFF5F6F7.toInt())
        background = GradientDrawable().apply {
            setColor(if (active) 0xFFFFA724.toInt() else 0xFF1B1D21.toInt()); cornerRadius = dp(20).toFloat()
            if (!active) setStroke(dp(1), 0xFF2B2E34.toInt())
        }
        setPadding(dp(14), dp(8), dp(14), dp(8))
        // No click listener is set when onClick is null, so a chip can serve as a plain label.
        onClick?.let { cb -> setOnClickListener { cb() } }
    }

    /** Цветной бейдж. */
    fun badge(text: String, color: Int) = TextView(this).apply {
        this.text = text; textSize = 11f; setTypeface(null, Typeface.BOLD)
        setTextColor(color)
        background = GradientDrawable().apply { setColor(C.tint(color, 0x1E)); cornerRadius = dp(20).toFloat() }
        setPadding(dp(10), dp(4), dp(10), dp(4))
    }

    fun divider(parent: ViewGroup, top: Int = 8) {
        View(this).apply { setBackgroundColor(0xFF2B2E34.toInt()) }
            .also { parent.addView(it, LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(top) }) }
    }

    /** Нижняя навигационная панель. */
    fun navBar(current: Int, labels: Array<String>, icons: IntArray, onPick: (Int) -> Unit): View {
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(0xFF1B1D21.toInt())
            elevation = dp(10).toFloat()
            setPadding(dp(4), dp(7), dp(4), dp(9))
        }
        // icons is read at each label index, so it needs at least labels.size entries. Otherwise
        // this throws ArrayIndexOutOfBoundsException.
        labels.forEachIndexed { i, l ->
            val tile = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                addView(ImageView(this@MainActivity).apply {
                    setImageResource(icons[i])
                    setColorFilter(if (i == current) 0xFFFFA724.toInt() else 0xFFA8ADB4.toInt())
                }, LinearLayout.LayoutParams(dp(22), dp(22)))
                addView(TextView(this@MainActivity).apply {
                    text = l; textSize = 11f
                    setTextColor(if (i == current) 0xFFFFA724.toInt() else 0xFFA8ADB4.toInt())
                    setTypeface(null, if (i == current) Typeface.BOLD else Typeface.NORMAL)
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(3) })
            }
            // Only reports the tapped index. The highlight is fixed when the bar is built from
            // current, so the caller must build a new bar to move it.
            tile.isClickable = true; tile.setOnClickListener { onPick(i) }
            bar.addView(tile, LinearLayout.LayoutParams(0, -2).apply { weight = 1f })
        }
        return bar
    }

    fun clipRounded(v: View, r: Int) {
        v.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Uses the view's size at the time the outline is requested, so the corner
                // rounding follows later layout sizes.
                outline.setRoundRect(0, 0, view.width, view.height, dp(r).toFloat())
            }
        }
        v.clipToOutline = true
    }

    /** Круглый аватар с инициалами на градиенте. */
    fun avatar(name: String, size: Int = 64) = TextView(this).apply {
        // size only sets the text size (64 gives about 24.6 sp). The view's own width and height
        // come from the layout params the caller gives it.
        text = initials(name); textSize = size / 2.6f; setTypeface(null, Typeface.BOLD)
        setTextColor(-1); gravity = Gravity.CENTER
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFFFFA724.toInt(), 0xFFF59331.toInt())).apply { shape = GradientDrawable.OVAL }
    }

    /**
     * Replaces T with a space and keeps the first 16 characters, the date plus hours and minutes
     * of an ISO-like timestamp. Null or blank input gives an empty string.
     */
    fun fmt(ts: String?): String = if (ts.isNullOrBlank()) "" else runCatching { ts.replace('T', ' ').take(16) }.getOrDefault(ts)
    /**
     * Upper-cases the first letter of up to two whitespace-separated words, so "ab cd ef" gives
     * "AC". Empty or null input gives "?".
     */
    fun initials(name: String?): String =
        (name ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).map { it.first().uppercaseChar() }.joinToString("").ifEmpty { "?" }

    /**
     * A null message falls back to a generic error text.
     */
    fun toast(msg: String?) = Toast.makeText(this, msg ?: "Ошибка", Toast.LENGTH_LONG).show()
    fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Does nothing when no view has focus.
        currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }
    // ---- выбор фото из галереи ----
    var imageData: Bitmap? = null

    /** Получатель выбранного фото. */
    var photoListener: ((Int, Bitmap) -> Unit)? = null

    /** Выбор изображения из галереи системным диалогом. */
    fun pickImage(code: Int) {
        val i = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser result comes back to onActivityResult with the same code, which lets callers
        // tell requests apart. If no activity can handle the intent, a toast is shown instead.
        try { startActivityForResult(Intent.createChooser(i, "Выберите фото"), code) }
        catch (e: Exception) { toast("Галерея недоступна") }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and empty results are ignored without any message.
        if (resultCode != RESULT_OK || data == null) return
        try {
            val uri = data.data ?: return
            // Декодируем фото с уменьшением до 1200 пикселей.
            val bm = Img.decodeSampled(this, uri, 1200)
                ?: return toast("Не удалось обработать фото")
            // onPicked is deferred through scope, so it never runs once onDestroy has cancelled
            // the scope.
            scope.launch(Dispatchers.Main) { onPicked(requestCode, bm) }
        } catch (t: Throwable) { toast("Не удалось загрузить фото") }
    }

    /** Сохраняет выбранное фото и уведомляет слушателя. */
    open fun onPicked(code: Int, bm: Bitmap) {
        // imageData keeps the latest bitmap whatever the request code was. The listener receives
        // the code so it can tell which request the photo belongs to.
        imageData = bm; photoListener?.invoke(code, bm)
    }

    /**
     * Cancelling the scope stops pending work, including deferred onPicked calls, from touching a
     * destroyed activity.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
