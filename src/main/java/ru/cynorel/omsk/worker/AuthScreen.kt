/*
 * Builds the worker app's sign-in screen and makes it the activity's content. One scrollable
 * column holds three routes: email and password login, two-step email registration (request a
 * code, then send the code with a password), and Telegram login, where the server issues a code
 * that the user sends to a bot while the screen polls for confirmation. The local flags
 * registerMode and codeSent decide which controls are visible, through applyAuthMode. A successful
 * login or registration goes through goAuthAfterAuth, and a confirmed Telegram code makes the same
 * profile attempt inline, so each route tries to load the profile and then opens the home screen.
 */
package ru.cynorel.omsk.worker

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cynorel.omsk.core.Http

// === АВТОРИЗАЦИЯ ===
fun MainActivity.goAuth() {
    var applyAuthMode: () -> Unit = {}
    var registerMode = false
    var codeSent = false
    val seg = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
    val segButtons = mutableListOf<TextView>()
    // idx 1 selects registration and any other value selects login. paintAuthMode also treats list
    // position 1 as the registration tab, so the order of segTab calls must match the idx values.
    fun segTab(label: String, idx: Int): TextView {
        val b = TextView(this).apply {
            text = label; textSize = 15f; gravity = Gravity.CENTER
            setPadding(dp(26), dp(11), dp(26), dp(11)); isClickable = true
            setOnClickListener { registerMode = (idx == 1); applyAuthMode() }
        }
        segButtons.add(b); seg.addView(b, LinearLayout.LayoutParams(0, -2).apply { weight = 1f }); return b
    }
    val root = column().apply {
        setPadding(dp(20), dp(36), dp(20), dp(24))
        addView(ImageView(this@goAuth).apply {
            setImageResource(R.mipmap.ic_launcher); scaleType = ImageView.ScaleType.FIT_CENTER
        }, LinearLayout.LayoutParams(dp(84), dp(84)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(TextView(this@goAuth).apply {
            text = "Переезд Сервис"; textSize = 26f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt()); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        addView(TextView(this@goAuth).apply {
            text = "Исполнитель · зарабатывайте на перевозках"; textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFFFA724.toInt()); gravity = Gravity.CENTER
        })

        // Adds login first and registration second, so list positions 0 and 1 match the idx values
        // passed.
        segTab("Вход", 0); segTab("Регистрация", 1)
        addView(seg, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(22) })

        val email = input(this, "you@example.com", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = input(this, "Пароль от 6 символов", InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Stays hidden until a registration code has been sent; paintAuthMode controls it afterwards.
        val code = input(this, "Код из письма (6 цифр)", InputType.TYPE_CLASS_NUMBER); code.visibility = View.GONE

        val loginBtn = filledButton("Войти").apply { setOnClickListener {
            val e = email.text.toString().trim(); val p = password.text.toString()
            // The email check only requires a non-empty string containing "@". For example, "a@"
            // passes.
            if (e.isEmpty() || !e.contains("@")) { toast("Введите корректный email"); return@setOnClickListener }
            if (p.isEmpty()) { toast("Введите пароль"); return@setOnClickListener }
            hideKeyboard(); isEnabled = false; text = "Входим…"
            scope.launch {
                // On success the button stays disabled because the screen is replaced. Only the
                // failure path restores its label and enabled state.
                try { api.loginPassword(e, p); goAuthAfterAuth() }
                catch (ex: Exception) { isEnabled = true; text = "Войти"; toast(ex.message) }
            }
        } }
        addView(loginBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })

        val sendRegBtn = glassButton("Получить код на email").apply { setOnClickListener {
            val e = email.text.toString().trim()
            if (e.isEmpty() || !e.contains("@")) { toast("Введите корректный email"); return@setOnClickListener }
            hideKeyboard(); isEnabled = false; text = "Отправляем…"
            scope.launch {
                // codeSent becomes true only after the server accepts the request. applyAuthMode
                // then hides this button and shows the code field and the create button. Nothing
                // here resets codeSent, so switching back to the registration tab goes straight to
                // the code step.
                try { api.sendCode(e, "register"); codeSent = true; applyAuthMode(); code.requestFocus(); toast("Код отправлен на $e") }
                catch (ex: Exception) { toast(ex.message) } finally { isEnabled = true; text = "Получить код на email" }
            }
        } }
        addView(sendRegBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        val createBtn = filledButton("Создать аккаунт").apply { setOnClickListener {
            val e = email.text.toString().trim(); val p = password.text.toString(); val c = code.text.toString().trim()
            if (e.isEmpty() || !e.contains("@")) { toast("Введите корректный email"); return@setOnClickListener }
            // The password needs at least 6 characters, untrimmed. The code needs at least 4
            // characters after trimming.
            if (p.length < 6) { toast("Пароль от 6 символов"); return@setOnClickListener }
            if (c.length < 4) { toast("Введите код из письма"); return@setOnClickListener }
            hideKeyboard(); isEnabled = false; text = "Создаём…"
            scope.launch {
                try { api.register(e, c, p); toast("Аккаунт создан — добро пожаловать!"); goAuthAfterAuth() }
                catch (ex: Exception) { isEnabled = true; text = "Создать аккаунт"; toast(ex.message) }
            }
        } }
        addView(createBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        val hint = text(this, "", 13f, false, 0xFFA8ADB4.toInt())
        hint.gravity = Gravity.CENTER
        hint.setPadding(0, dp(10), 0, 0)

        // Sets the visible controls from the two flags. Login shows only loginBtn. reg with no
        // code sent shows only sendRegBtn. reg with a code sent shows the code field and
        // createBtn.
        val paintAuthMode = { reg: Boolean, sent: Boolean ->
            for ((i, b) in segButtons.withIndex()) {
                // A tab is highlighted when "is the registration tab" equals reg. For example,
                // with reg=false, tab 0 gives false==false, so it is highlighted, and tab 1 gives
                // true==false, so it is not.
                val a = (i == 1) == reg
                b.background = GradientDrawable().apply {
                    setColor(if (a) 0xFFFFA724.toInt() else 0xFF1B1D21.toInt()); cornerRadius = dp(18).toFloat(); if (!a) setStroke(dp(1), 0xFF2B2E34.toInt())
                }
                b.setTextColor(if (a) 0xFFFFFFFF.toInt() else 0xFFF5F6F7.toInt()); b.setTypeface(null, if (a) Typeface.BOLD else Typeface.NORMAL)
            }
            loginBtn.visibility = if (reg) View.GONE else View.VISIBLE
            sendRegBtn.visibility = if (reg && !sent) View.VISIBLE else View.GONE
            createBtn.visibility = if (reg && sent) View.VISIBLE else View.GONE
            code.visibility = if (reg && sent) View.VISIBLE else View.GONE
            hint.text = when {
                reg && !sent -> "Пришлём код на почту — подтвердите аккаунт"
                reg -> "Введите код из письма и придумайте пароль"
                else -> "Вход сохранится — при следующем открытии вы сразу внутри"
            }
        }
        applyAuthMode = { paintAuthMode(registerMode, codeSent) }
        // Paints the initial state once: login tab active, registerMode=false, codeSent=false.
        applyAuthMode()

        // ── Вход через Telegram ──
        card(this, 18) { ll ->
            text(ll, "Или войти через Telegram", 15f, true)
            text(ll, "Отправьте боту код — вход откроется автоматически.", 13f, false, 0xFFA8ADB4.toInt())
            // Stays empty until tgStart succeeds. checkOnce refuses to query the server while it
            // is empty.
            var tgCode = ""
            val codeBox = TextView(this@goAuth).apply {
                textSize = 28f; setTypeface(null, Typeface.BOLD); setTextColor(0xFFF5F6F7.toInt()); gravity = Gravity.CENTER
                letterSpacing = 0.25f
                background = GradientDrawable().apply { setColor(0xFF23262B.toInt()); cornerRadius = dp(14).toFloat() }
                visibility = View.GONE; setPadding(0, dp(12), 0, dp(12))
            }
            ll.addView(codeBox, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
            val tgHint = text(ll, "", 13f, false, 0xFFA8ADB4.toInt()); tgHint.gravity = Gravity.CENTER
            val tgStart = filledButton("Получить код в Telegram")
            ll.addView(tgStart, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
            val tgCheck: Button = glassButton("Я отправил код — проверить").apply {
                visibility = View.GONE
            }
            ll.addView(tgCheck, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            // tgRunning stops the poll and the manual button from sending overlapping status
            // requests. pollingJob holds the current poll loop so that a new code cancels the
            // previous loop.
            var tgRunning = false; var pollingJob: Job? = null
            // silent=true is the background poll: no toasts and no "checking" label. The finally
            // block still re-enables btn and resets its text on every call.
            fun checkOnce(btn: Button, hint: TextView, silent: Boolean) {
                if (tgRunning) return
                if (tgCode.isEmpty()) { if (!silent) toast("Сначала получите код"); return }
                tgRunning = true; if (!silent) { btn.isEnabled = false; btn.text = "Проверяем…" }
                scope.launch {
                    try {
                        // A missing "status" field becomes an empty string and counts as "not yet
                        // sent", just as any value other than "ok" does.
                        val st = Http.jstr(api.tgStatus(tgCode), "status") ?: ""
                        // Success ends the background poll. A failed profile load does not
                        // block entry to the home screen.
                        if (st == "ok") { pollingJob?.cancel(); try { api.meInfo() } catch (_: Exception) {}; goHome() }
                        else hint.text = "Код ещё не отправлен боту"
                    } catch (ex: Exception) { if (!silent) toast(ex.message) }
                    finally { tgRunning = false; btn.isEnabled = true; btn.text = "Я отправил код — проверить" }
                }
            }
            tgStart.setOnClickListener {
                tgStart.isEnabled = false; tgStart.text = "Получаем код…"
                scope.launch {
                    try {
                        // tgCode is set before the poll starts, so the first tick already has a
                        // code to check.
                        val (ccode, bot, link) = api.tgStart(); tgCode = ccode
                        codeBox.text = tgCode; codeBox.visibility = View.VISIBLE
                        tgHint.text = "Бот: @$bot. Отправьте ему этот код."
                        // If no app can open the link, the error is ignored. The code and bot name
                        // stay on screen so the user can send the code by hand.
                        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) } catch (_: Exception) {}
                        tgStart.text = "Открыть Telegram снова"; tgCheck.visibility = View.VISIBLE
                        pollingJob?.cancel()
                        // Checks every 3 seconds, 40 times, which is about 120 seconds. After that
                        // only the manual button checks. A tick that lands while a request is
                        // still running is skipped because of tgRunning.
                        pollingJob = scope.launch { repeat(40) { delay(3000); checkOnce(tgCheck, tgHint, true) } }
                    } catch (ex: Exception) { toast(ex.message); tgStart.text = "Повторить" } finally { tgStart.isEnabled = true }
                }
            }
            // The manual check shows errors and the busy label. It still does nothing if a poll
            // request is already running.
            tgCheck.setOnClickListener { checkOnce(tgCheck, tgHint, false) }
        }

        addView(TextView(this@goAuth).apply {
            text = "После регистрации заполните анкету — руководитель одобрит её, и откроются заявки."
            textSize = 12f; setTextColor(0xFFA8ADB4.toInt()); gravity = Gravity.CENTER; setPadding(dp(8), dp(20), dp(8), 0)
        })
    }
    // Replaces the whole content with a scroll view, so the column can be reached on small screens
    // when the keyboard is open.
    replace(bg().apply { addView(scroll(root), LinearLayout.LayoutParams(-1, -1)) })
}

/**
 * Shared final step for password login and registration. It waits for the profile request to
 * finish or fail before opening the home screen.
 */
internal suspend fun MainActivity.goAuthAfterAuth() {
    // Ошибка загрузки профиля не мешает перейти на главный экран.
    try { api.meInfo() } catch (_: Exception) {}
    goHome()
}
