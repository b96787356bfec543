/*
 * Builds the worker's onboarding and profile screens as Android view trees made in code: the
 * questionnaire form, a waiting screen that checks the approval status, and the profile tab, plus
 * small mappers for labels and colours. Server JSON arrives as a raw string, and fields are read
 * with Http.jstr, jbool or jobj only after the text is checked to start with "{". Otherwise
 * defaults are used. Screen state lives in closures and Ref holders: the chosen role sits in an
 * ObjectRef shared by the role pills and the submit handler, and the pending screen's loop,
 * buttons and pollStatus share one alive flag that stops polling once it is cleared. Network work
 * runs in scope.launch, so click handlers return at once.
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cynorel.omsk.core.Http
import ru.cynorel.omsk.core.Img

// --------- анкета ---------
fun MainActivity.anketaScreen(ws: String?, status: String) {
    // These defaults stay in place when ws is null or not a JSON object, so a new form opens with
    // the loader role and empty fields. parsed also switches the title and submit wording to the
    // edit form.
    var parsed = false
    var kind = "loader"
    var fullName = ""
    var birthDate = ""
    if (ws != null && ws.trim().startsWith("{")) {
        parsed = true
        kind = Http.jstr(ws, "kind") ?: "loader"
        fullName = Http.jstr(ws, "full_name") ?: ""
        birthDate = Http.jstr(ws, "birth_date") ?: ""
    }
    // These arrays are parallel: index i is both the pill label and the value sent, so their order
    // must match. repaintKinds also maps pill i to kindVals[i].
    val kinds = arrayOf("Грузчик", "Водитель Газели", "Диспетчер")
    val kindVals = arrayOf("loader", "driver", "dispatcher")

    val body = column()
    body.setPadding(0, dp(4), 0, dp(24))

    bigTitle(body, if (parsed) "Моя анкета" else "Анкета исполнителя",
        "Проверим данные и откроем доступ к заявкам")

    // Баннеры статуса
    if (status == "pending") card(body, 12) { ll ->
        text(ll, "Анкета отправлена на одобрение", 15f, true, 0xFFF5C518.toInt())
        text(ll, "Как только руководитель одобрит — придут заявки в Ленту.", 13f, false, 0xFFA8ADB4.toInt())
        // This button passes itself and the activity to checkAnketaStatus, so the status can be
        // rechecked from the form without leaving it.
        val chk = glassButton("Проверить статус")
        ll.addView(chk, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        chk.setOnClickListener { scope.launch { checkAnketaStatus(chk, this@anketaScreen) } }
    }
    if (status == "rejected") card(body, 12) { ll ->
        text(ll, "Анкета отклонена", 15f, true, 0xFFF0523C.toInt())
        text(ll, "Исправьте данные и отправьте её снова.", 13f, false, 0xFFA8ADB4.toInt())
    }

    // Форма
    card(body, 12) { ll ->
        sectionTitleIn(ll, "Кем хотите работать")
        // A shared mutable holder, so the pill listeners and the submit handler see one current
        // role. A pill tap writes it, and submit reads it at the moment of pressing.
        val selKind = Ref.ObjectRef<String>().apply { element = kind }
        val kindRow = LinearLayout(this)
        kindRow.orientation = LinearLayout.HORIZONTAL
        val kindPills = ArrayList<TextView>()
        // Авто — только для водителя
        val transportCard = LinearLayout(this)
        // Created before the pills because each pill listener needs it to show or hide the vehicle
        // fields.
        transportCard.orientation = LinearLayout.VERTICAL
        for (i in kinds.indices) {
            val pill = TextView(this)
            pill.text = kinds[i]
            pill.textSize = 13f
            pill.setPadding(dp(14), dp(8), dp(14), dp(8))
            pill.isClickable = true
            pill.setOnClickListener(KindPillClickListener(selKind, kindVals, i, kindPills, transportCard, this))
            kindPills.add(pill)
            val lp = LinearLayout.LayoutParams(-2, -2)
            lp.rightMargin = dp(8)
            kindRow.addView(pill, lp)
        }
        ll.addView(kindRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        // Starts hidden. The repaintKinds call below shows it when the preset role is driver, for
        // example when a saved driver form is opened again.
        transportCard.visibility = View.GONE
        label(transportCard, "Модель Газели"); val tModelI = input(transportCard, "ГАЗ getNext A21")
        label(transportCard, "Госномер"); val tPlateI = input(transportCard, "А123ВС55")
        label(transportCard, "Грузоподъёмность, т"); val tCapI = input(transportCard, "1,5")
        label(transportCard, "Габариты кузова, м"); val tDimsI = input(transportCard, "3.0 × 1.9 × 1.8")
        ll.addView(transportCard, LinearLayout.LayoutParams(-1, -2))

        label(ll, "Фамилия и имя")
        val nameI = input(ll, "Иванов Иван")
        nameI.setText(fullName)
        label(ll, "Дата рождения (ГГГГ-ММ-ДД)")
        // On submit the date is only checked for a length of exactly 10 characters, e.g.
        // "1990-05-14".
        val birthI = input(ll, "1990-05-14", InputType.TYPE_DATETIME_VARIATION_DATE)
        birthI.setText(birthDate)

        text(ll, "Фото лица — чёткое, без очков", 13f, false, 0xFFA8ADB4.toInt())
        val photoBtn = glassButton("Выбрать фото")
        ll.addView(photoBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })

        val photoPrev = ImageView(this)
        photoPrev.scaleType = ImageView.ScaleType.CENTER_CROP
        photoPrev.visibility = View.GONE
        clipRounded(photoPrev, 14)
        ll.addView(photoPrev, LinearLayout.LayoutParams(-1, dp(180)).apply { topMargin = dp(8) })
        // Encoded once per picked photo. A retry after a failed send reuses this string; a new
        // pick clears it so the new photo is encoded.
        var photoB64 = ""
        // Request code 100 ties this listener to the pickImage(100) call below, and results with
        // other codes are ignored. Clearing photoB64 makes the next submit encode the newly picked
        // picture instead of reusing the old string.
        photoListener = { req, bmp -> if (req == 100) { photoB64 = ""; photoPrev.setImageBitmap(bmp); photoPrev.visibility = View.VISIBLE } }
        photoBtn.setOnClickListener { pickImage(100) }

        // Paints once at build time, so the starting role is highlighted and the vehicle fields
        // match it before any tap.
        repaintKinds(kindPills, transportCard, selKind.element, kindVals)

        val submit = filledButton(if (parsed) "Обновить анкету" else "Отправить анкету")
        ll.addView(submit, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        submit.setOnClickListener {
            val fullNameV = nameI.text.toString().trim()
            val birthV = birthI.text.toString().trim()
            // Counts only non-empty words, so extra spaces do no harm. "Иванов  Иван" gives 2 and
            // passes, while a single word gives 1 and is rejected.
            val words = fullNameV.split(" ").count { it.isNotEmpty() }
            if (words < 2) { toast("Введите фамилию и имя"); return@setOnClickListener }
            if (birthV.length != 10) { toast("Дата рождения в формате ГГГГ-ММ-ДД"); return@setOnClickListener }
            // Encodes imageData, read at submit time, rather than the bitmap handed to
            // photoListener. If there is no image yet, the submit stops with a toast.
            if (photoB64.isEmpty()) {
                val bmp = imageData
                if (bmp == null) { toast("Выберите фото лица"); return@setOnClickListener }
                photoB64 = Img.toBase64Jpeg(bmp)
            }
            var vehicleJson: String? = null
            // Vehicle JSON is built only for drivers, and other roles send null. Model, plate and
            // capacity are required, dimensions may be empty, and color and volume always go as
            // empty strings.
            if (selKind.element == "driver") {
                val model = tModelI.text.toString().trim()
                val plate = tPlateI.text.toString().trim()
                val cap = tCapI.text.toString().trim()
                val dims = tDimsI.text.toString().trim()
                if (model.isEmpty() || plate.isEmpty() || cap.isEmpty()) {
                    toast("Заполните модель, номер и грузоподъёмность"); return@setOnClickListener
                }
                // Assembled by string concatenation. jsonQ wraps each user value in quotes after
                // escaping backslashes and quotes, so a plate typed as A"1 becomes "A\"1" and the
                // object stays valid JSON.
                vehicleJson = "{\"model\":" + jsonQ(model) + ",\"color\":\"\",\"plate\":" + jsonQ(plate) +
                    ",\"capacity\":" + jsonQ(cap) + ",\"dims\":" + jsonQ(dims) + ",\"volume\":\"\"}"
            }
            hideKeyboard()
            // The button is disabled before the coroutine starts, so a second tap cannot send the
            // form twice while the first request runs. The button is also passed to submitAnketa.
            submit.isEnabled = false; submit.text = "Отправляем…"
            scope.launch { submitAnketa(this@anketaScreen, selKind.element, fullNameV, birthV, photoB64, vehicleJson, submit, parsed) }
        }
    }

    // The frame is built only after the body is complete, and replace then swaps it in as the
    // current screen.
    val frame = bg()
    frame.addView(header("Анкета", false), LinearLayout.LayoutParams(-1, -2))
    frame.addView(scroll(body), LinearLayout.LayoutParams(-1, -1))
    replace(frame)
}

/**
 * Gives the pill whose value equals sel an orange fill and bold text, and gives every other pill a
 * dark fill with a thin border. A new GradientDrawable is made for each pill on each call, so
 * pills never share one background. The same sel decides whether the driver-only vehicle fields
 * are shown.
 */
private fun MainActivity.repaintKinds(pills: List<TextView>, transport: LinearLayout, sel: String, vals: Array<String>) {
    for (i in pills.indices) {
        val on = vals[i] == sel
        val bgd = GradientDrawable()
        bgd.setColor(if (on) 0xFFFFA724.toInt() else 0xFF1B1D21.toInt())
        bgd.cornerRadius = dp(20).toFloat()
        if (!on) bgd.setStroke(dp(1), 0xFF2B2E34.toInt())
        pills[i].background = bgd
        // -1 is the ARGB int 0xFFFFFFFF, which is white.
        pills[i].setTextColor(if (on) -1 else 0xFFF5F6F7.toInt())
        pills[i].setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
    }
    transport.visibility = if (sel == "driver") View.VISIBLE else View.GONE
}

/** Нажатие на плашку роли в анкете (KindPillClickListener). */
fun onKindPillClick(selKind: Ref.ObjectRef<String>, kindVals: Array<String>, index: Int, pills: ArrayList<TextView>, transport: LinearLayout, activity: MainActivity, view: View) {
    // The shared holder is written before repainting, so both the repaint and a later submit see
    // the new role.
    selKind.element = kindVals[index]
    activity.repaintKinds(pills, transport, selKind.element, kindVals)
}

// --------- Pending / Ожидание ---------
fun MainActivity.pendingScreen(ws: String) {
    // Name and role come from the saved ws string. Missing keys give an empty name and the loader
    // role.
    val nameFromWs = Http.jstr(ws, "full_name") ?: ""
    val kindFromWs = Http.jstr(ws, "kind") ?: "loader"
    // This flag is read by the background loop and by pollStatus, which restores the button only
    // while it is true. Editing, logging out, approval and rejection all set it to false.
    val alive = Ref.BooleanRef().apply { element = true }

    val box = column()
    box.setPadding(dp(24), dp(48), dp(24), dp(24))

    val hourglassLabel = TextView(this)
    hourglassLabel.text = "⏳"; hourglassLabel.textSize = 64f
    hourglassLabel.gravity = Gravity.CENTER
    val hgL = LinearLayout.LayoutParams(-1, -2); hgL.topMargin = dp(30)
    box.addView(hourglassLabel, hgL)

    val t1 = TextView(this); t1.text = "Анкета на одобрении"; t1.textSize = 22f
    t1.setTypeface(null, Typeface.BOLD); t1.setTextColor(0xFFF5F6F7.toInt()); t1.gravity = Gravity.CENTER
    val t1L = LinearLayout.LayoutParams(-1, -2); t1L.topMargin = dp(16)
    box.addView(t1, t1L)

    val sub = TextView(this)
    // Blank parts are dropped, so the separator appears only between two values: "Иванов Иван ·
    // Грузчик", or just "Грузчик" when no name is known.
    val subText = listOf(nameFromWs, kindRu(kindFromWs)).filter { it.isNotBlank() }.joinToString(" · ")
    sub.text = subText; sub.textSize = 15f; sub.setTextColor(0xFFFFA724.toInt()); sub.gravity = Gravity.CENTER
    val subL = LinearLayout.LayoutParams(-1, -2); subL.topMargin = dp(6)
    box.addView(sub, subL)

    val note = TextView(this)
    note.text = "Руководитель проверит данные. После одобрения откроется лента заявок — статус обновится автоматически."
    note.textSize = 14f; note.setTextColor(0xFFA8ADB4.toInt()); note.gravity = Gravity.CENTER
    val noteL = LinearLayout.LayoutParams(-1, -2); noteL.topMargin = dp(14)
    noteL.leftMargin = dp(10); noteL.rightMargin = dp(10)
    box.addView(note, noteL)

    val lastCheck = TextView(this)
    // Stays empty until a pending response fills it with the time of the last check.
    lastCheck.text = ""; lastCheck.textSize = 13f; lastCheck.setTextColor(0xFFF5C518.toInt()); lastCheck.gravity = Gravity.CENTER
    val checkL = LinearLayout.LayoutParams(-1, -2); checkL.topMargin = dp(14)
    box.addView(lastCheck, checkL)

    val pollStatusBtn = filledButton("Проверить статус")
    val psL = LinearLayout.LayoutParams(-1, -2); psL.topMargin = dp(22)
    box.addView(pollStatusBtn, psL)

    pollStatusBtn.setOnClickListener(PollStatusClickListener(this, pollStatusBtn, alive, kindFromWs, lastCheck))

    val edit = glassButton("Изменить анкету")
    val editL = LinearLayout.LayoutParams(-1, -2); editL.topMargin = dp(10)
    box.addView(edit, editL)
    // Polling is stopped before the form opens, so a later poll cannot replace the editor. ws is
    // passed so the fields are prefilled, and "pending" keeps the status banner.
    edit.setOnClickListener { alive.element = false; anketaScreen(ws, "pending") }

    val lg = glassButton("Выйти")
    lg.setTextColor(0xFFF0523C.toInt())
    val lgL = LinearLayout.LayoutParams(-1, -2); lgL.topMargin = dp(10)
    box.addView(lg, lgL)
    // Clears the flag before logging out so the background loop stops and does not request the
    // status after the user has left.
    lg.setOnClickListener { alive.element = false; scope.launch { pendingLogout(this@pendingScreen) } }

    val hint = TextView(this)
    hint.text = "Можно закрыть приложение — вход сохранится, статус проверим при следующем открытии."
    hint.textSize = 12f; hint.setTextColor(0xFFA8ADB4.toInt()); hint.gravity = Gravity.CENTER
    val hintL = LinearLayout.LayoutParams(-1, -2); hintL.topMargin = dp(22)
    hint.setPadding(dp(8), 0, dp(8), 0)
    box.addView(hint, hintL)

    val frame = bg()
    frame.addView(scroll(box), LinearLayout.LayoutParams(-1, -1))
    replace(frame)

    // запускаем фоновый опрос каждые 10 секунд, пока экран активен
    scope.launch {
        // alive is checked both before and after the 10-second wait, because it may be cleared
        // during the delay. The second check skips the request once the screen is left, so the
        // loop ends within one delay.
        while (alive.element) {
            delay(10000)
            if (alive.element) pollStatus(pollStatusBtn, alive, kindFromWs, lastCheck, true)
        }
    }
}

/**
 * Fetches api.me() and acts on its status. "approved" opens the tabs for the role, "rejected"
 * reopens the form with the response so it is prefilled and shows the rejection banner, and
 * "pending" stamps the check time as HH:mm. In silent mode, used by the background loop, the
 * button is not touched before the call and errors are not shown. A manual check disables the
 * button and shows any exception message. A response that is not a JSON object, or has any other
 * status, changes nothing except the button reset.
 */
fun MainActivity.pollStatus(pollStatusBtn: Button, alive: Ref.BooleanRef, kindFromWs: String, lastCheck: TextView, silent: Boolean) {
    scope.launch {
        if (!silent) { pollStatusBtn.isEnabled = false; pollStatusBtn.text = "Проверяем…" }
        try {
            val resp = api.me()
            if (resp.trim().startsWith("{")) {
                val st = Http.jstr(resp, "status") ?: ""
                when (st) {
                    "approved" -> { alive.element = false; toast("Анкета одобрена! Открываем заявки…"); showTabs(kindFromWs, 0) }
                    "rejected" -> { alive.element = false; toast("Анкета отклонена — исправьте и отправьте снова"); anketaScreen(resp, "rejected") }
                    "pending" -> lastCheck.text = "Ждём подтверждения · последняя проверка " +
                        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                }
            }
        } catch (e: Exception) { if (!silent) toast(e.message) }
        finally { if (alive.element) { pollStatusBtn.isEnabled = true; pollStatusBtn.text = "Проверить статус" } }
    }
}

/** «Проверить статус» на экране ожидания (PollStatusClickListener). */
fun onPollStatusClick(activity: MainActivity, pollStatusBtn: Button, alive: Ref.BooleanRef, kindFromWs: String, lastCheck: TextView, view: View) {
    // A manual tap always runs a non-silent check, so the user sees the button change and any
    // error.
    activity.pollStatus(pollStatusBtn, alive, kindFromWs, lastCheck, false)
}

// --------- Profile tab ---------
suspend fun MainActivity.profileTabBody(kind: String, body: WFrameLike) {
    var prof: String
    // A failed request leaves prof empty, so every field keeps its default below and the tab still
    // renders.
    try { prof = api.me() } catch (e: Exception) { prof = "" }
    var pKind = kind; var pName = ""; var pBirth = ""; var pPhotoId = ""
    // Counters and the rating stay as the strings returned and are shown unchanged, with "0" when
    // missing.
    var ratingAvg = "0"; var ratingCnt = "0"; var cntTaken = "0"; var cntDone = "0"; var cntCancelled = "0"
    var unreliable = false; var vehObj = ""
    if (prof.trim().startsWith("{")) {
        pKind = Http.jstr(prof, "kind") ?: pKind
        pName = Http.jstr(prof, "full_name") ?: ""
        pBirth = Http.jstr(prof, "birth_date") ?: ""
        pPhotoId = Http.jstr(prof, "photo_id") ?: ""
        ratingAvg = Http.jstr(prof, "rating_avg") ?: "0"
        ratingCnt = Http.jstr(prof, "rating_cnt") ?: "0"
        cntTaken = Http.jstr(prof, "cnt_taken") ?: "0"
        cntDone = Http.jstr(prof, "cnt_done") ?: "0"
        cntCancelled = Http.jstr(prof, "cnt_cancelled") ?: "0"
        unreliable = Http.jbool(prof, "unreliable") ?: false
        vehObj = Http.jobj(prof, "vehicle") ?: ""
    }
    // The body is cleared only after the request returns, so the old content stays visible while
    // it loads.
    body.clear()

    val box = column()
    box.setPadding(0, dp(4), 0, dp(24))
    bigTitle(box, "Профиль", null)

    // Hero: аватар + имя + рейтинг
    card(box, 10) { ll ->
        val heroRow = LinearLayout(this)
        heroRow.orientation = LinearLayout.HORIZONTAL
        heroRow.gravity = Gravity.CENTER_VERTICAL
        val av = avatar(pName, 64)
        heroRow.addView(av, LinearLayout.LayoutParams(dp(64), dp(64)))
        // When a photo id exists, the avatar at index 0 is replaced by an image view that
        // loadProfilePhoto fills later. Until then the slot shows the empty image view, not the
        // avatar.
        if (pPhotoId.isNotEmpty()) {
            val pp = ImageView(this); scope.launch { loadProfilePhoto(pPhotoId, pp) }
            pp.scaleType = ImageView.ScaleType.CENTER_CROP
            clipRounded(pp, 32)
            heroRow.removeViewAt(0)
            heroRow.addView(pp, 0, LinearLayout.LayoutParams(dp(64), dp(64)))
        }
        val hv = LinearLayout(this)
        hv.orientation = LinearLayout.VERTICAL
        hv.setPadding(dp(14), 0, 0, 0)
        val name = TextView(this); name.text = if (pName.isBlank()) "Без имени" else pName
        name.textSize = 18f; name.setTypeface(null, Typeface.BOLD); name.setTextColor(0xFFF5F6F7.toInt())
        hv.addView(name)
        val stars = TextView(this); stars.text = "★ $ratingAvg ($ratingCnt оценок)"
        stars.textSize = 14f; stars.setTypeface(null, Typeface.BOLD); stars.setTextColor(0xFFF5C518.toInt())
        hv.addView(stars)
        val role = TextView(this); role.text = kindRu(pKind) + (if (unreliable) "  ·  были неявки" else "")
        role.textSize = 12f; role.setTextColor(if (unreliable) 0xFFF0523C.toInt() else 0xFFA8ADB4.toInt())
        hv.addView(role)
        heroRow.addView(hv)
        ll.addView(heroRow)
    }

    // Статистика
    card(box, 10) { ll ->
        sectionTitleIn(ll, "Статистика")
        val statsRow = LinearLayout(this)
        statsRow.orientation = LinearLayout.HORIZONTAL
        statsRow.setPadding(0, dp(8), 0, 0)
        // Each pair is a value followed by its caption. Each cell gets width 0 and weight 1 below,
        // so the three columns share the row equally.
        val stats = listOf(cntTaken to "Взято", cntDone to "Выполнено", cntCancelled to "Отменено")
        for (s in stats) {
            val cell = LinearLayout(this)
            cell.orientation = LinearLayout.VERTICAL
            cell.gravity = Gravity.CENTER
            val v = TextView(this); v.text = s.first; v.textSize = 20f; v.setTypeface(null, Typeface.BOLD); v.setTextColor(0xFFF5F6F7.toInt())
            cell.addView(v)
            val l = TextView(this); l.text = s.second; l.textSize = 12f; l.setTextColor(0xFFA8ADB4.toInt())
            cell.addView(l)
            val cp = LinearLayout.LayoutParams(0, -2); cp.weight = 1f
            statsRow.addView(cell, cp)
        }
        ll.addView(statsRow)
    }

    // Тачка
    if (vehObj.isNotBlank() && pKind == "driver") card(box, 10) { ll ->
        sectionTitleIn(ll, "Моя Газель")
        // parseVehicleSafe turns the vehicle object into a line such as "model, plate, capacity".
        // This card appears only for drivers who have a vehicle.
        text(ll, parseVehicleSafe(vehObj), 15f, true)
    }

    // Данные анкеты
    card(box, 10) { ll ->
        sectionTitleIn(ll, "Данные")
        // ifBlank shows a dash when no birth date came back.
        text(ll, "Дата рождения: " + pBirth.ifBlank { "—" }, 13f, false, 0xFFA8ADB4.toInt())
        text(ll, "Роль: " + kindRu(pKind), 13f, false, 0xFFA8ADB4.toInt())
    }

    card(box, 10) { ll ->
        sectionTitleIn(ll, "Баланс и выплаты")
        linkRow(ll, "Вывод средств", "Ожидается в обновлении") { payStubScreen() }
    }
    card(box, 10) { ll ->
        sectionTitleIn(ll, "Поддержка")
        linkRow(ll, "Позвонить диспетчеру", "+7 900 000-00-00") {
            // startActivity throws when no app can handle the intent. The empty catch makes the
            // tap do nothing instead of crashing. The same applies to the link below.
            try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+79000000000"))) } catch (e: Exception) {}
        }
        divider(ll, 10)
        linkRow(ll, "Написать в WhatsApp", "Ответим в рабочее время") {
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/79000000000"))) } catch (e: Exception) {}
        }
    }

    // Выйти
    val lg = glassButton("Выйти из приложения")
    lg.setTextColor(0xFFF0523C.toInt())
    val lgP = LinearLayout.LayoutParams(-1, -2)
    lgP.leftMargin = dp(16); lgP.rightMargin = dp(16); lgP.topMargin = dp(18)
    box.addView(lg, lgP)
    // Logout runs in a coroutine, so the click handler returns at once.
    lg.setOnClickListener { scope.launch { profileLogout(this@profileTabBody) } }

    // The finished tree goes into body.view, the same container that was cleared after the
    // request.
    body.view.addView(scroll(box), LinearLayout.LayoutParams(-1, -1))
}

fun MainActivity.sectionTitleIn(parent: LinearLayout, s: String) {
    val t = TextView(this); t.text = s; t.textSize = 12f; t.setTypeface(null, Typeface.BOLD); t.setTextColor(0xFFA8ADB4.toInt())
    parent.addView(t)
}

/**
 * The title and subtitle column gets width 0 and weight 1, which pushes the chevron to the right
 * edge. The whole row, not just the text, takes the click.
 */
fun MainActivity.linkRow(parent: LinearLayout, title: String, sub: String, onClick: () -> Unit) {
    val r = LinearLayout(this)
    r.orientation = LinearLayout.HORIZONTAL
    r.gravity = Gravity.CENTER_VERTICAL
    r.setPadding(0, dp(10), 0, dp(4))
    val lv = LinearLayout(this); lv.orientation = LinearLayout.VERTICAL
    val t = TextView(this); t.text = title; t.textSize = 15f; t.setTextColor(0xFFF5F6F7.toInt()); lv.addView(t)
    val s = TextView(this); s.text = sub; s.textSize = 12f; s.setTextColor(0xFFA8ADB4.toInt()); lv.addView(s)
    val leftParams = LinearLayout.LayoutParams(0, -2); leftParams.weight = 1f
    r.addView(lv, leftParams)
    val chev = TextView(this); chev.text = "›"; chev.textSize = 22f; chev.setTextColor(0xFFA8ADB4.toInt())
    r.addView(chev)
    r.setOnClickListener { onClick() }
    parent.addView(r, LinearLayout.LayoutParams(-1, -2))
}

// --------- helpers ---------
fun jsonQ(s: String): String = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

/**
 * Unknown role codes are returned unchanged, so a new role shows its raw value instead of failing.
 */
fun kindRu(k: String): String = when (k) {
    "loader" -> "Грузчик"
    "driver" -> "Водитель Газели"
    "dispatcher" -> "Диспетчер"
    else -> k
}

/**
 * Same fallback as kindRu: an unknown status is shown as its raw code.
 */
fun wrStatusRu(s: String): String = when (s) {
    "new" -> "Новая"
    "confirmed" -> "Назначена вам"
    "en_route" -> "В работе"
    "done" -> "Завершена"
    "cancelled" -> "Отменена"
    else -> s
}

/**
 * "new" and any unknown status share the blue default.
 */
fun wrStatusColor(s: String): Int = when (s) {
    "confirmed" -> 0xFFFFA724.toInt()
    "en_route" -> 0xFFF5C518.toInt()
    "done" -> 0xFF34D07F.toInt()
    "cancelled" -> 0xFFF0523C.toInt()
    else -> 0xFF3B82F6.toInt()
}

/**
 * Empty or missing fields are dropped before joining, so model "ГАЗель" with capacity "1,5" and no
 * plate gives "ГАЗель, 1,5". If all three are missing, the result is "не указано".
 */
fun parseVehicleSafe(v: String): String {
    val model = Http.jstr(v, "model") ?: ""
    val plate = Http.jstr(v, "plate") ?: ""
    val cap = Http.jstr(v, "capacity") ?: ""
    val parts = listOf(model, plate, cap).filter { it.isNotEmpty() }
    return if (parts.isEmpty()) "не указано" else parts.joinToString(", ")
}
