package com.callavia.android

import org.robolectric.shadows.ShadowLooper

/**
 * Lets the app's background requests to the stub server and the main looper run until [done]
 * holds, or fails after [seconds].
 */
fun settleUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "the app did not settle in $seconds s" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
    ShadowLooper.idleMainLooper()
}
