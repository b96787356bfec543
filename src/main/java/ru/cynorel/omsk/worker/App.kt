/*
 * Builds the single Http client in onCreate; reading http before that throws because it is
 * lateinit.
 */
package ru.cynorel.omsk.worker

import android.app.Application

import ru.cynorel.omsk.core.Http

// Синглтон HTTP-клиента.
class App : Application() {
    lateinit var http: Http
        private set
    override fun onCreate() {
        super.onCreate()
        http = Http(this)
    }
}
