package ru.cynorel.omsk.core

/** Адрес сервера и таймауты запросов */
object Api {
    /** Адрес берётся из системного свойства api.base (например, заглушка на 127.0.0.1). */
    val BASE: String get() = System.getProperty("api.base") ?: "https://service.example"
    /**
     * Both values are in milliseconds, 15 seconds each.
     */
    fun connectTimeoutMs() = 15_000
    fun readTimeoutMs() = 15_000
}
