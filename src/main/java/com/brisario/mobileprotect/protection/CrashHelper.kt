package com.brisario.mobileprotect.protection

import android.app.Activity
import android.app.ActivityManager
import android.os.Process
import android.system.Os
import com.brisario.mobileprotect.CallbackHelper
import com.brisario.mobileprotect.MobileProtect
import hooks.StringDecoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

typealias CVCallbackSuspendable = suspend (String) -> Unit

/**
 * No-op suspend callback that ignores its argument.
 */
val EMPTY_SUSPENDABLE_CALLBACK: suspend (String) -> Unit = { }
val crashMutex = Mutex()

object CrashHelper {
    var callback: CVCallbackSuspendable = EMPTY_SUSPENDABLE_CALLBACK
    /**
     * Completes once, so every later await returns that same activity.
     */
    val hasActivity = CompletableDeferred<Activity>()
    var invokeCallbackOnMainThread: Boolean = true
    var dryRun: Boolean = false

    /**
     * Terminate the app by killing it and its tasks when [shouldBlock] is set.
     * If you call this from a different thread than the main thread,
     * it may cut off the execution of other threads!
     *
     * A dry run will execute as usual, except it will not terminate the app by killing its tasks and itself.
     */
    fun crashIfNeeded(reason: String, shouldBlock: Boolean) {
        // Proceeds when either flag is set. A dry run still runs the callback and telemetry, but
        // never the termination branch below.
        if (!(shouldBlock || dryRun)) return

        // Execute in a standalone scope, instead of any other scope like the ViewModelScope or lifecycleScope,
        // on the IO dispatcher.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Make sure no parallel crashes can happen.
            crashMutex.withLock {
                // The callback is scheduled only when it was replaced. Otherwise it stays null,
                // and listOfNotNull drops it from the wait.
                val executeVulnerabilityCV = if (callback != EMPTY_SUSPENDABLE_CALLBACK) {
                    async {
                        // Don't wait for more than 10 seconds.
                        withTimeoutOrNull(10 * 1000) {
                            CallbackHelper.executeCallbackAfterActivityWithTimeout(
                                reason,
                                callback,
                                invokeCallbackOnMainThread
                            )
                        }
                    }
                } else {
                    null
                }

                // Capped at one second, so termination is held back by at most about ten seconds,
                // and then only by the callback.
                val sendTelemetry = async {
                    withTimeoutOrNull(1000) {
                        withContext(Dispatchers.IO) {
                            MobileProtect.forceSendTelemetryEvents()
                        }
                    }
                }

                // Send telemetry and execute user-defined callback in parallel
                listOfNotNull(executeVulnerabilityCV, sendTelemetry).awaitAll()

                if (shouldBlock && !dryRun) {
                    // If no activity arrives within 100 ms, finishing it is skipped. The task
                    // removal and kills below still run.
                    withTimeoutOrNull(100) {
                        // Finish the activity and its task once it is available
                        val activity = hasActivity.await()
                        activity.finishAffinity()
                        activity.finishAndRemoveTask()
                    }

                    // If the host application was never set, this throws, and the kill calls below
                    // are not reached.
                    val context =
                        MobileProtect._hostApplication!!.applicationContext

                    val runningTasks =
                        context.getSystemService(StringDecoder.decode(31)) as ActivityManager

                    // Remove all activities created by the app
                    for (task in runningTasks.appTasks) {
                        // This also reaches tasks whose activity never completed hasActivity.
                        task.finishAndRemoveTask()
                    }

                    // Abruptly kill the whole process. Sends a Signal 9.
                    Os.kill(Process.myPid(), 9)

                    // Close the process in a different way as well.
                    Process.killProcess(Process.myPid())

                    // Exit the runtime
                    Runtime.getRuntime().exit(10)
                }
            }
        }
    }
}
