/*
 * Suspending wrapper that forwards body to the activity's ordersTabBody method.
 */
package ru.cynorel.omsk.worker

suspend fun ordersTabBodyTask(activity: MainActivity, body: WFrameLike) {
    activity.ordersTabBody(body)
}
