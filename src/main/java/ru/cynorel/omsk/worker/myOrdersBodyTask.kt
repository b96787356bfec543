/*
 * Suspending wrapper that forwards body to the activity's myOrdersBody method.
 */
package ru.cynorel.omsk.worker

suspend fun myOrdersBodyTask(activity: MainActivity, body: WFrameLike) {
    activity.myOrdersBody(body)
}
