/*
 * Shared helpers: a wrapper for native calls that turns link failures into a RuntimeException and
 * other throwables into a logged fallback value, a suspending retry with growing delays, and a
 * check that any listed class can be loaded (false for an empty list).
 */
@file:JvmName("HelpersKt")

package com.brisario.mobileprotect

import android.util.Log
import hooks.StringDecoder
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.delay

inline fun <T> nativeTry(
    crossinline block: () -> T,
    fallBackValue: T,
): T {
    return try {
        block()
    } catch (jniLoadingException: UnsatisfiedLinkError) {
        throw RuntimeException(StringDecoder.decode(3289))
    } catch (t: Throwable) {
        Log.e(StringDecoder.decode(3288), "${StringDecoder.decode(3287)}${Log.getStackTraceString(t)}")
        fallBackValue
    }
}

suspend fun <T> retry(
    times: Int = 5,
    initialDelay: Long = TimeUnit.SECONDS.toMillis(1),
    maxDelay: Long = TimeUnit.SECONDS.toMillis(60),
    factor: Double = 5.0,
    block: suspend () -> T
): T {
    var currentDelay = initialDelay
    // With defaults there are five calls and waits of 1s, 5s, 25s, then 60s (125s capped). Only
    // the last call's exception reaches the caller, and times of 1 or less means a single call.
    repeat(times - 1) {
        try {
            return block()
        } catch (e: Throwable) {
            // ignored, retried after the delay
        }
        delay(currentDelay)
        currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay)
    }
    return block()
}

fun atLeastOneClassExist(classnames: List<String>): Boolean {
    for (classname in classnames) {
        try {
            // the class is present in the app
            Class.forName(classname)
            return true
        } catch (e: ClassNotFoundException) {
        }
    }
    return false
}
