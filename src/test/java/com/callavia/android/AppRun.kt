package com.callavia.android

import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * Lets the app's background requests to the stub server and the main looper run until [done]
 * holds, or fails after [seconds].
 */
fun settleUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "the app did not settle in $seconds s" }
        // Time moves on for the app's handlers (Picasso's deliveries, say) as it does for its threads.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(50)
    }
    ShadowLooper.idleMainLooper()
}
