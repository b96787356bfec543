// Stand-in for the moving service's REST API, for local runs and tests. It is NOT the real server.
// It contains stand-ins for the service's helpers:
//  - e-mail: codes are "mailed" to an in-memory outbox (lastCode) and printed to stdout;
//  - Telegram bot: POST /stub/tg/confirm?code=C[&user=U] plays "user U sent code C to the bot";
//  - manager: POST /stub/workers/approve|reject?id=N (or ?email=E) decides on a worker profile.
// All state lives in memory and is lost on stop.
package ru.cynorel.omsk.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val BOT = "omsk_mover_bot"
private val KINDS = setOf("loader", "driver", "dispatcher")
private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

private class Fail(val code: Int, message: String) : Exception(message)

private class Account(val id: Int, val email: String?, val password: String?)

private class Profile(val id: Int) {
    var kind = ""
    var status = "pending"
    var fullName = ""
    var birthDate: String? = null
    var photoId: String? = null
    var vehicle: JSONObject? = null
}

private class Order(
    val id: Int, val dispatcherId: Int, val service: String, val details: String,
    val price: String?, val clientName: String?, val clientPhone: String?, val createdAt: String,
) {
    var status = "new"
    var updatedAt = createdAt
    var workerId: Int? = null
    val events = mutableListOf("new" to createdAt)
}

private class Bid(val orderId: Int, val workerId: Int, val message: String, val createdAt: String) {
    var status = "sent"
    val live get() = status == "sent" || status == "chosen"
}

private class TgCode { var accountId: Int? = null }

private class Call(val args: List<String>, val query: Map<String, String>, val body: JSONObject, val sid: String?) {
    var uid = 0
    var newSid: String? = null
}

private class Route(val method: String, path: String, val open: Boolean, val action: (Call) -> Any) {
    val regex = Regex(path.replace("{}", "([^/]+)"))
}

class StubServer(port: Int = 0) {
    private val bindPort = port
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val lock = Any()
    private val random = SecureRandom()

    private val accounts = LinkedHashMap<Int, Account>()
    private val tgAccounts = HashMap<String, Int>()
    private val outbox = HashMap<String, String>()
    private val sessions = HashMap<String, Int>()
    private val tgCodes = HashMap<String, TgCode>()
    private val profiles = HashMap<Int, Profile>()
    private val photos = HashMap<String, ByteArray>()
    private val orders = LinkedHashMap<Int, Order>()
    private val bids = mutableListOf<Bid>()
    private var photoSeq = 0
    private var orderSeq = 0

    val port: Int get() = server?.address?.port ?: bindPort
    val base: String get() = "http://127.0.0.1:$port"

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), bindPort), 0)
        val ex = Executors.newFixedThreadPool(4)
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun lastCode(email: String): String? = synchronized(lock) { outbox[norm(email)] }

    private val routes = listOf(
        Route("POST", "/api/auth/send-code", true, ::sendCode),
        Route("POST", "/api/auth/register", true, ::register),
        Route("POST", "/api/auth/login", true, ::login),
        Route("POST", "/api/auth/logout", true) { c -> c.sid?.let { sessions.remove(it) }; ok() },
        Route("GET", "/api/me", false) { c ->
            JSONObject().put("id", c.uid).put("email", nul(accounts.getValue(c.uid).email))
        },
        Route("POST", "/api/tg/start", true, ::tgStart),
        Route("GET", "/api/tg/status", true, ::tgStatus),
        Route("POST", "/stub/tg/confirm", true, ::tgConfirm),
        Route("POST", "/api/workers/apply", false, ::apply),
        Route("GET", "/api/workers/me", false) { c -> profileJson(profiles[c.uid] ?: fail(404, "Анкета не найдена")) },
        Route("GET", "/api/media/{}", true) { c -> photos[c.args[0]] ?: fail(404, "Фото не найдено") },
        Route("POST", "/stub/workers/approve", true) { c -> decide(c, "approved") },
        Route("POST", "/stub/workers/reject", true) { c -> decide(c, "rejected") },
        Route("GET", "/api/orders/feed", false) { _ -> orderList { it.status == "new" } },
        Route("POST", "/api/orders/{}/respond", false, ::respond),
        Route("GET", "/api/orders/{}/responded", false) { c ->
            val id = orderId(c.args[0])
            JSONObject().put("responded", bids.any { it.orderId == id && it.workerId == c.uid && it.live })
        },
        Route("GET", "/api/workers/responses", false) { c ->
            JSONArray(bids.filter { it.workerId == c.uid }.map {
                JSONObject().put("order_id", it.orderId).put("service", nul(orders[it.orderId]?.service))
                    .put("status", it.status)
            })
        },
        Route("GET", "/api/orders/mine", false) { c -> orderList { it.workerId == c.uid } },
        Route("POST", "/api/orders/{}/status", false, ::setStatus),
        Route("GET", "/api/dispatch/orders", false) { c ->
            dispatcher(c)
            JSONArray(orders.values.filter { it.dispatcherId == c.uid }.sortedByDescending { it.id }.map { o ->
                orderJson(o).put("worker_name", nul(o.workerId?.let { profiles[it]?.fullName }))
            })
        },
        Route("POST", "/api/dispatch/orders", false, ::createOrder),
        Route("GET", "/api/dispatch/responses/{}", false) { c ->
            dispatcher(c)
            val o = ownOrder(c, orderId(c.args[0]))
            JSONArray(bids.filter { it.orderId == o.id }.map { b ->
                val p = profiles[b.workerId]
                JSONObject().put("worker_id", b.workerId).put("full_name", nul(p?.fullName)).put("kind", nul(p?.kind))
                    .put("rating_avg", 0).put("message", b.message).put("status", b.status)
            })
        },
        Route("POST", "/api/dispatch/assign", false, ::assign),
        Route("GET", "/api/dispatch/workers", false) { c ->
            dispatcher(c)
            JSONArray(profiles.values.filter { it.status == "approved" && it.kind != "dispatcher" }.sortedBy { it.id }.map {
                JSONObject().put("id", it.id).put("full_name", it.fullName).put("kind", it.kind).put("rating_avg", 0)
            })
        },
    )

    private fun handle(ex: HttpExchange) = try { reply(ex) } finally { ex.close() }

    private fun reply(ex: HttpExchange) {
        var code = 200
        var sid: String? = null
        val out: Any = try {
            val path = ex.requestURI.path
            val found = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }
            if (found.isEmpty()) fail(404, "Не найдено")
            val (route, match) = found.firstOrNull { it.first.method == ex.requestMethod } ?: fail(405, "Метод не поддерживается")
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (e: JSONException) { fail(400, "Неверный JSON") }
            val call = Call(match.groupValues.drop(1), query(ex.requestURI.rawQuery), body, cookieSid(ex))
            synchronized(lock) {
                if (!route.open) call.uid = call.sid?.let { sessions[it] } ?: fail(401, "Требуется вход")
                route.action(call).also { sid = call.newSid }
            }
        } catch (e: Fail) {
            code = e.code
            JSONObject().put("error", e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            code = 500
            JSONObject().put("error", "Внутренняя ошибка")
        }
        val bytes = if (out is ByteArray) out else out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", if (out is ByteArray) "image/jpeg" else "application/json; charset=utf-8")
        sid?.let { ex.responseHeaders.add("Set-Cookie", "sid=$it; Path=/") }
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun sendCode(c: Call): Any {
        val email = norm(c.body.str("email") ?: "")
        if ('@' !in email) fail(400, "Неверный email")
        val code = code6()
        outbox[email] = code
        println("MAIL to $email: code $code")
        return ok()
    }

    private fun register(c: Call): Any {
        val email = norm(c.body.str("email") ?: "")
        val password = c.body.str("password") ?: ""
        if (outbox[email] == null || outbox[email] != c.body.str("code")?.trim()) fail(400, "Неверный код")
        if (accounts.values.any { it.email == email }) fail(409, "Email уже зарегистрирован")
        if (password.length < 6) fail(400, "Пароль должен быть не короче 6 символов")
        val acc = Account(accounts.size + 1, email, password)
        accounts[acc.id] = acc
        startSession(c, acc.id)
        return ok().put("id", acc.id)
    }

    private fun login(c: Call): Any {
        val email = norm(c.body.str("email") ?: "")
        val acc = accounts.values.find { it.email == email && it.password == c.body.str("password") }
            ?: fail(401, "Неверный email или пароль")
        startSession(c, acc.id)
        return ok().put("id", acc.id)
    }

    private fun tgStart(c: Call): Any {
        var code = code6()
        while (code in tgCodes) code = code6()
        tgCodes[code] = TgCode()
        return JSONObject().put("code", code).put("bot", BOT).put("deep", "https://t.me/$BOT?start=$code")
    }

    private fun tgConfirm(c: Call): Any {
        val code = c.query["code"] ?: ""
        val tg = tgCodes[code] ?: fail(404, "Код не найден")
        val key = "tg:" + (c.query["user"]?.takeIf { it.isNotBlank() } ?: "tg$code")
        tg.accountId = tgAccounts.getOrPut(key) {
            val acc = Account(accounts.size + 1, null, null)
            accounts[acc.id] = acc
            acc.id
        }
        return ok()
    }

    private fun tgStatus(c: Call): Any {
        val code = c.query["code"] ?: ""
        val tg = tgCodes[code] ?: return JSONObject().put("status", "unknown")
        val id = tg.accountId ?: return JSONObject().put("status", "pending")
        tgCodes.remove(code)
        startSession(c, id)
        return JSONObject().put("status", "ok")
    }

    private fun apply(c: Call): Any {
        val kind = c.body.str("kind") ?: ""
        if (kind !in KINDS) fail(400, "Неверный тип исполнителя")
        val fullName = c.body.str("full_name")?.trim() ?: ""
        if (fullName.isEmpty()) fail(400, "Укажите ФИО")
        val photo = c.body.str("photo_base64") ?: ""
        val bytes = if (photo.isEmpty()) null else {
            if (!photo.startsWith("data:") || ";base64," !in photo) fail(400, "Неверное фото")
            try { Base64.getDecoder().decode(photo.substringAfter(";base64,")) } catch (e: IllegalArgumentException) { fail(400, "Неверное фото") }
        }
        val p = profiles.getOrPut(c.uid) { Profile(c.uid) }
        if (bytes != null) {
            val id = "p" + ++photoSeq
            photos[id] = bytes
            p.photoId = id
        }
        p.kind = kind
        p.fullName = fullName
        p.birthDate = c.body.str("birth_date")
        p.vehicle = c.body.optJSONObject("vehicle")
        p.status = "pending"
        return ok()
    }

    private fun decide(c: Call, status: String): Any {
        val id = c.query["id"]?.toIntOrNull() ?: c.query["email"]?.let { e -> accounts.values.find { it.email == norm(e) }?.id }
        val p = id?.let { profiles[it] } ?: fail(404, "Анкета не найдена")
        p.status = status
        return ok()
    }

    private fun respond(c: Call): Any {
        if (profiles[c.uid]?.status != "approved") fail(403, "Анкета не одобрена")
        val o = orders[orderId(c.args[0])] ?: fail(404, "Заказ не найден")
        if (o.status != "new") fail(409, "Заказ уже занят")
        if (bids.any { it.orderId == o.id && it.workerId == c.uid && it.live }) fail(409, "Отклик уже отправлен")
        bids += Bid(o.id, c.uid, c.body.str("message") ?: "", now())
        return ok()
    }

    private fun setStatus(c: Call): Any {
        val o = orders[orderId(c.args[0])] ?: fail(404, "Заказ не найден")
        if (o.workerId != c.uid) fail(403, "Заказ назначен другому исполнителю")
        val to = c.body.str("status")
        if (!(o.status == "confirmed" && to == "en_route") && !(o.status == "en_route" && to == "done")) {
            fail(400, "Недопустимая смена статуса")
        }
        move(o, to!!)
        return ok()
    }

    private fun createOrder(c: Call): Any {
        dispatcher(c)
        val service = c.body.str("service")?.trim() ?: ""
        val details = c.body.str("details")?.trim() ?: ""
        if (service.isEmpty() || details.isEmpty()) fail(400, "Укажите услугу и описание")
        val o = Order(++orderSeq, c.uid, service, details, c.body.str("price"), c.body.str("client_name"), c.body.str("phone"), now())
        orders[o.id] = o
        return orderJson(o)
    }

    private fun assign(c: Call): Any {
        dispatcher(c)
        val o = ownOrder(c, c.body.optInt("orderId"))
        if (o.status != "new") fail(409, "Заказ уже занят")
        val workerId = c.body.optInt("workerId")
        val p = profiles[workerId]
        if (p == null || p.status != "approved" || p.kind == "dispatcher") fail(404, "Исполнитель не найден")
        o.workerId = workerId
        move(o, "confirmed")
        bids.filter { it.orderId == o.id && it.workerId == workerId && it.live }.forEach { it.status = "chosen" }
        return ok()
    }

    private fun move(o: Order, status: String) {
        val at = now()
        o.status = status
        o.updatedAt = at
        o.events += status to at
    }

    private fun dispatcher(c: Call) {
        val p = profiles[c.uid]
        if (p == null || p.kind != "dispatcher" || p.status != "approved") fail(403, "Только для диспетчера")
    }

    private fun ownOrder(c: Call, id: Int): Order =
        orders[id]?.takeIf { it.dispatcherId == c.uid } ?: fail(404, "Заказ не найден")

    private fun orderId(s: String): Int = s.toIntOrNull() ?: fail(404, "Заказ не найден")

    private fun orderList(pick: (Order) -> Boolean) =
        JSONArray(orders.values.filter(pick).sortedByDescending { it.id }.map { orderJson(it) })

    private fun orderJson(o: Order): JSONObject = JSONObject()
        .put("id", o.id).put("service", o.service).put("details", o.details).put("price", nul(o.price))
        .put("status", o.status).put("created_at", o.createdAt).put("updated_at", o.updatedAt)
        .put("client_name", nul(o.clientName)).put("client_phone", nul(o.clientPhone)).put("worker_id", nul(o.workerId))
        .put("events", JSONArray(o.events.map { (s, at) -> JSONObject().put("new_status", s).put("at", at) }))

    private fun profileJson(p: Profile): JSONObject {
        val mine = orders.values.filter { it.workerId == p.id }
        return JSONObject().put("id", p.id).put("kind", p.kind).put("status", p.status).put("full_name", p.fullName)
            .put("birth_date", nul(p.birthDate)).put("photo_id", nul(p.photoId)).put("rating_avg", 0).put("rating_cnt", 0)
            .put("cnt_taken", mine.size).put("cnt_done", mine.count { it.status == "done" })
            .put("cnt_cancelled", mine.count { it.status == "cancelled" }).put("unreliable", false)
            .put("vehicle", nul(p.vehicle))
    }

    private fun startSession(c: Call, accountId: Int) {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        val token = bytes.joinToString("") { "%02x".format(it) }
        sessions[token] = accountId
        c.newSid = token
    }

    private fun code6() = "%06d".format(random.nextInt(1_000_000))
}

private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

private fun ok() = JSONObject().put("ok", true)

private fun nul(v: Any?): Any = v ?: JSONObject.NULL

private fun now(): String = LocalDateTime.now().format(TIME)

private fun norm(email: String) = email.trim().lowercase()

private fun JSONObject.str(key: String): String? = if (isNull(key)) null else get(key).toString()

private fun query(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

private fun cookieSid(ex: HttpExchange): String? =
    ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("sid=") }?.substringAfter("sid=")

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Stub service on ${server.base}")
}
