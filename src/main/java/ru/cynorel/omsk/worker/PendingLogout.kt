package ru.cynorel.omsk.worker

suspend fun pendingLogout(activity: MainActivity) {
    try {
        // Any exception here is swallowed, so logout never shows an error.
        activity.api.logout()
    } catch (e: Exception) {
        // the local session is cleared even if the server call fails
    }
    activity.http.clearSession()
    activity.goAuth()
}
