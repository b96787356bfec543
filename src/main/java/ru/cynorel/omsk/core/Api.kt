package ru.cynorel.omsk.core

/** Адрес сервера и таймауты запросов */
object Api {
    const val BASE = "https://service.example"
    /**
     * Both values are in milliseconds, 15 seconds each.
     */
    fun connectTimeoutMs() = 15_000
    fun readTimeoutMs() = 15_000
}
