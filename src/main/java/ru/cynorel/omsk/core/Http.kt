/*
 * Wraps HttpURLConnection for a JSON API, running every call on the IO dispatcher and keeping one
 * server session cookie in private SharedPreferences. Both get and post go through request. It
 * attaches the stored cookie, writes an optional UTF-8 JSON body and saves any new Set-Cookie
 * value. It then returns the response text, or throws IOException for a non-2xx code. The
 * companion helpers parse the JSON text again on every call and return null or an empty list
 * instead of throwing, so callers can chain them on raw response strings.
 */
package ru.cynorel.omsk.core

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** HTTP-клиент к API: JSON-запросы, сессия (cookie сервера) хранится в SharedPreferences. */
class Http(context: Context) {
    private val prefs = context.getSharedPreferences("mover_http", Context.MODE_PRIVATE)

    /**
     * Any non-empty stored cookie counts as logged in; the server is not asked.
     */
    fun isAuthed() = prefs.getString("session", "").orEmpty().isNotEmpty()
    fun clearSession() { prefs.edit().remove("session").apply() }
    /**
     * Form-style encoding, so a space becomes "+".
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    suspend fun get(path: String): String = request("GET", path, null)
    /**
     * With the default "{}", every POST sends a body and a Content-Type, even when the endpoint
     * needs no payload.
     */
    suspend fun post(path: String, body: String = "{}"): String = request("POST", path, body)

    private suspend fun request(method: String, path: String, body: String?): String = withContext(Dispatchers.IO) {
        // The path is appended to Api.BASE as plain text, with no separator added.
        val conn = (URL(Api.BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = Api.connectTimeoutMs(); readTimeout = Api.readTimeoutMs()
            setRequestProperty("Accept", "application/json")
            // The stored value is only the "name=value" part kept below; an empty value sends no
            // Cookie header.
            prefs.getString("session", "")?.takeIf { it.isNotEmpty() }?.let { setRequestProperty("Cookie", it) }
        }
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode performs the exchange; for POST the body has already been
            // written above.
            val code = conn.responseCode
            // Сервер выдаёт сессию через Set-Cookie при входе, регистрации и подтверждении кода Telegram.
            conn.getHeaderField("Set-Cookie")?.substringBefore(';')?.let {
                prefs.edit().putString("session", it).apply()
            }
            // errorStream may be null when the error has no body; the text is then "".
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // The message prefers the JSON "error" field, then the raw body, then, for example,
            // "HTTP 404" when the body is blank.
            if (code !in 200..299) throw IOException(jstr(text, "error") ?: text.ifBlank { "HTTP $code" })
            text
        } finally { conn.disconnect() }
    }

    companion object {
        private fun obj(json: String) = runCatching { JSONObject(json) }.getOrNull()

        /**
         * A JSON null becomes Kotlin null, not the text "null". Numbers and nested values come
         * back as their toString text.
         */
        fun jstr(json: String, key: String): String? = obj(json)?.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()
        /**
         * Accepts JSON numbers, truncated so 4.9 gives 4, and numeric strings such as "12";
         * anything else gives null.
         */
        fun jint(json: String, key: String): Int? = obj(json)?.opt(key).let { (it as? Number)?.toInt() ?: (it as? String)?.toIntOrNull() }
        /**
         * Only a real JSON boolean counts; the string "true" gives null.
         */
        fun jbool(json: String, key: String): Boolean? = obj(json)?.opt(key) as? Boolean
        fun jobj(json: String, key: String): String? = obj(json)?.optJSONObject(key)?.toString()
        /**
         * Elements come back as their toString, so objects stay JSON text for further jstr calls.
         * Text that is not an array gives an empty list.
         */
        fun jarr(json: String): List<String> = runCatching { JSONArray(json) }.getOrNull()
            ?.let { a -> (0 until a.length()).map { a.get(it).toString() } }.orEmpty()
    }
}
