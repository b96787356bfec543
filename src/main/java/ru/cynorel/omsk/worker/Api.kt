/*
 * Wraps each backend endpoint as a suspend call on one shared Http instance. Request bodies are
 * JSON built with string templates, and every string argument passes through qj for quoting and
 * escaping. Most methods return the raw response string for callers to parse, while tgStart and
 * responded read fields from it with Http.jstr and Http.jbool.
 */
package ru.cynorel.omsk.worker

import java.io.UnsupportedEncodingException

import ru.cynorel.omsk.core.Http

// Клиент REST API для исполнителя.
class Api(private val http: Http) {

    /** POST /api/tg/start -> код + ссылка на бота. */
    suspend fun tgStart(): Triple<String, String, String> {
        val o = http.post("/api/tg/start", "{}")
        val code = Http.jstr(o, "code") ?: ""
        val bot = Http.jstr(o, "bot") ?: "example_helper"
        val deep = Http.jstr(o, "deep") ?: "https://t.me/$bot?start=$code"
        return Triple(code, bot, deep)
    }

    /** GET /api/tg/status?code=... */
    @Throws(UnsupportedEncodingException::class)
    suspend fun tgStatus(code: String): String =
        http.get("/api/tg/status?code=${http.enc(code)}")

    // ---- Auth ----
    suspend fun sendCode(email: String, purpose: String) =
        http.post("/api/auth/send-code", """{"email":${qj(email)},"purpose":${qj(purpose)}}""")

    suspend fun loginPassword(email: String, password: String) =
        http.post("/api/auth/login", """{"email":${qj(email)},"password":${qj(password)}}""")

    suspend fun register(email: String, code: String, password: String) =
        http.post("/api/auth/register", """{"email":${qj(email)},"code":${qj(code)},"password":${qj(password)}}""")

    // ---- Worker ----
    suspend fun apply(kind: String, fullName: String, birth: String, photoB64: String, vehicle: String?): String {
        // The vehicle text goes into the body unquoted, so it must already be a JSON value such as
        // an object; a null or empty vehicle becomes JSON null.
        val veh = if (vehicle != null && vehicle.isNotEmpty()) vehicle else "null"
        val body = """{"kind":${qj(kind)},"full_name":${qj(fullName)},"birth_date":${qj(birth)},"photo_base64":${qj(photoB64)},"vehicle":$veh}"""
        return http.post("/api/workers/apply", body)
    }
    suspend fun me(): String = http.get("/api/workers/me")
    suspend fun feed(): String = http.get("/api/orders/feed")
    suspend fun respond(orderId: Int, message: String) =
        http.post("/api/orders/$orderId/respond", """{"message":${qj(message)}}""")
    suspend fun myResponses(): String = http.get("/api/workers/responses")
    /**
     * A null result from Http.jbool counts as not responded.
     */
    suspend fun responded(orderId: Int): Boolean =
        Http.jbool(http.get("/api/orders/$orderId/responded"), "responded") ?: false
    suspend fun myOrders(): String = http.get("/api/orders/mine")
    suspend fun setStatus(orderId: Int, status: String) =
        http.post("/api/orders/$orderId/status", """{"status":${qj(status)}}""")

    // ---- Dispatcher (для исполнителя-диспетчера) ----
    suspend fun dispatchOrders(): String = http.get("/api/dispatch/orders")
    suspend fun dispatchResponses(orderId: Int): String = http.get("/api/dispatch/responses/$orderId")
    suspend fun dispatchAssign(orderId: Int, workerId: Int) =
        http.post("/api/dispatch/assign", """{"orderId":$orderId,"workerId":$workerId}""")
    // «Добавить заказ»: создание заказа диспетчером.
    suspend fun dispatchCreate(service: String, details: String, price: String?, phone: String?): String {
        val s = qj(service); val dt = qj(details)
        // A null price or phone is sent as JSON null; otherwise the value is quoted and escaped,
        // unlike the raw vehicle in apply.
        val pr = if (price != null) qj(price) else "null"
        val ph = if (phone != null) qj(phone) else "null"
        return http.post("/api/dispatch/orders",
            """{"service":$s,"details":$dt,"price":$pr,"phone":$ph}""")
    }
    suspend fun dispatchWorkers(): String = http.get("/api/dispatch/workers")

    suspend fun logout() = http.post("/api/auth/logout")
    suspend fun meInfo(): String = http.get("/api/me")

    // Строка в JSON-кавычках; '\r' и прочие управляющие символы отбрасываются.
    private fun qj(s: String): String {
        val b = StringBuilder("\"")
        // Quote and backslash are escaped and newline becomes \n, while carriage return and every
        // other character below 0x20 is dropped, so a"b, tab, c yields "a\"bc".
        for (c in s) when (c) {
            '"' -> b.append("\\\""); '\\' -> b.append("\\\\")
            '\n' -> b.append("\\n"); '\r' -> b.append(""); else -> if (c.code >= 0x20) b.append(c)
        }
        return b.append("\"").toString()
    }
}
