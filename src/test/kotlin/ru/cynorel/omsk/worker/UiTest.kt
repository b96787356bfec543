package ru.cynorel.omsk.worker

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.cynorel.omsk.core.Http
import ru.cynorel.omsk.stub.StubServer

/** An account on the stand-in: its e-mail, session cookie value and id. */
class Acc(val email: String, val sid: String, val id: Int)

/** The service stand-in, started once; the app is pointed at it through api.base. */
object S {
    val server: StubServer by lazy { StubServer().start().also { System.setProperty("api.base", it.base) } }
    private var n = 0
    val dispatcher by lazy { account("dispatcher", "Ольга Диспетчер") }

    fun call(method: String, path: String, body: String? = null, sid: String? = null): Pair<String, String?> {
        val c = URL(server.base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        sid?.let { c.setRequestProperty("Cookie", "sid=$it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val text = (if (c.responseCode < 300) c.inputStream else c.errorStream).readBytes().toString(Charsets.UTF_8)
        if (c.responseCode >= 300) throw AssertionError("$path: $text")
        return text to c.getHeaderField("Set-Cookie")?.substringAfter("sid=")?.substringBefore(';')
    }

    /** Registers an account; with a kind it applies, then the manager stand-in decides (null: stays pending). */
    fun account(kind: String? = "loader", name: String = "Иван Петров", decide: String? = "approve", photo: String = ""): Acc {
        val email = "u${n++}@test.ru"
        call("POST", "/api/auth/send-code", """{"email":"$email","purpose":"register"}""")
        val (body, sid) = call("POST", "/api/auth/register", JSONObject().put("email", email).put("code", server.lastCode(email)).put("password", "secret1").toString())
        val acc = Acc(email, sid!!, Http.jint(body, "id")!!)
        if (kind != null) call("POST", "/api/workers/apply", JSONObject().put("kind", kind).put("full_name", name)
            .put("birth_date", "1990-01-01").put("photo_base64", photo).toString(), acc.sid)
        if (kind != null && decide != null) call("POST", "/stub/workers/$decide?id=${acc.id}")
        return acc
    }

    /** The dispatcher adds an order; given a worker, assigns it and moves it through the statuses. */
    fun order(worker: Acc? = null, vararg statuses: String, service: String = "Переезд", price: String = "4500",
              details: String = "Откуда: ул. Ленина, 1\nКуда: ул. Мира, 5"): Int {
        val o = call("POST", "/api/dispatch/orders", JSONObject().put("service", service).put("details", details)
            .put("price", price).put("phone", "+7 900 111-22-33").toString(), dispatcher.sid).first
        val id = Http.jint(o, "id")!!
        if (worker != null) call("POST", "/api/dispatch/assign", """{"orderId":$id,"workerId":${worker.id}}""", dispatcher.sid)
        for (st in statuses) call("POST", "/api/orders/$id/status", """{"status":"$st"}""", worker!!.sid)
        return id
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class UiTest {
    lateinit var act: MainActivity

    /** Starts the app as Android does; with an account, its session is the one kept from before. */
    fun start(acc: Acc? = null, splash: Boolean = false): MainActivity {
        S.server
        acc?.let { RuntimeEnvironment.getApplication().getSharedPreferences("mover_http", 0).edit().putString("session", "sid=${it.sid}").commit() }
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (!splash) idle(800)
        return act
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun views(root: View = act.window.decorView): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)
    private fun shown() = views().filter { it is TextView && it !is EditText && it.isShown }.map { it as TextView }
    fun find(text: String) = shown().firstOrNull { it.text.toString() == text }
    fun has(text: String) = shown().any { it.text.toString().contains(text) }
    /** The value shown above a counter's label (the first text of the label's cell). */
    fun above(label: String) = ((find(label)!!.parent as ViewGroup).getChildAt(0) as TextView).text.toString()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitFor(what: String = "", cond: () -> Boolean) {
        repeat(500) { idle(); if (cond()) return; Thread.sleep(10) }
        fail("not reached: $what")
    }
    fun see(text: String) = waitFor(text) { has(text) }
    /** Taps the text's nearest clickable view (a tab tile, a card, a button). */
    fun tap(text: String) {
        waitFor(text) { find(text) != null }
        var v: View = find(text)!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); idle()
    }
    fun type(hint: String, s: String) = (views().first { it is EditText && it.isShown && it.hint == hint } as EditText).setText(s)
}
