/*
 * Two device-query helpers: readProp checks a property name against a pattern before reading it
 * through native code, and executeSimpleCommand runs a command with a bounded wait while draining
 * its output on two threads.
 */
package com.brisario.mobileprotect

import android.util.Log
import hooks.X
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

private val SYSTEM_PROPERTY_NAME_PATTERN = Regex(X.a(3003))

fun readProp(propertyName: String): String {
    // matches requires the whole name to fit the pattern; a failing name returns the fallback
    // without calling native code.
    if (!SYSTEM_PROPERTY_NAME_PATTERN.matches(propertyName)) return X.a(3013)
    var propertyValue = X.a(3013)

    try {
        propertyValue = nativeReadProp(propertyName)
    } catch (e: UnsatisfiedLinkError) {
        // A missing native binding is fatal, while any other failure is logged and leaves the
        // fallback value.
        throw RuntimeException(X.a(3016))
    } catch (e: Throwable) {
        Log.e(X.a(3015), X.a(3014) + Log.getStackTraceString(e))
    }

    return propertyValue
}


private external fun nativeReadProp(propertyName: String): String


fun executeSimpleCommand(command: Array<String>, timeoutMs: Long = 200): String {
    val process = ProcessBuilder(*command).start()
    val timeoutOccurred = AtomicBoolean(false)

    val stdout = StringBuilder()
    // Separate reader threads keep a full output pipe from stalling the child; any read error sets
    // the flag.
    val stdoutThread = Thread {
        try {
            BufferedReader(InputStreamReader(process.inputStream)).useLines {
                for (line in it) {
                    stdout.appendLine(line)
                }
            }
        } catch (e: Exception) {
            timeoutOccurred.set(true)
        }
    }
    stdoutThread.start()


    val stderr = StringBuilder()
    val stderrThread = Thread {
        try {
            BufferedReader(InputStreamReader(process.errorStream)).useLines {
                for (line in it) {
                    stderr.appendLine(line)
                }
            }
        } catch (e: Exception) {
            timeoutOccurred.set(true)
        }
    }
    stderrThread.start()

    val finished = process.waitForTimeout(timeoutMs, TimeUnit.MILLISECONDS)

    try {
        if (!finished) {
            process.destroyForcibly()
            // Waiting after the kill lets the streams close so the readers can finish.
            process.waitFor()
        }
        stdoutThread.join(50)
        stderrThread.join(50)
    } catch (e: InterruptedException) {
    }

    // Any stderr text or read error gives the fallback; otherwise stdout "  a\n  b\n" becomes
    // "a\nb" through trimEnd then trimIndent.
    return if (timeoutOccurred.get() || stderr.isNotEmpty()) X.a(3007) else stdout.toString().trimEnd().trimIndent()
}

private fun Process.waitForTimeout(timeout: Long, unit: TimeUnit) =
        waitFor(timeout, unit)
