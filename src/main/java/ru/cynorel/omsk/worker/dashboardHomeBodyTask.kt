/*
 * Suspending wrapper passing body and kind to the activity's dashboardHomeBody.
 */
package ru.cynorel.omsk.worker

suspend fun dashboardHomeBodyTask(activity: MainActivity, body: WFrameLike, kind: String) {
    activity.dashboardHomeBody(body, kind)
}
