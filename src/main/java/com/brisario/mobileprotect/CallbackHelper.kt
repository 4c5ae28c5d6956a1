/*
 * Runs the user's event callback with an event name after waiting for an activity, on either the
 * main or the IO dispatcher. The enum overload passes the event's name to the String overload.
 * That overload skips the empty callback, waits up to one second on CrashHelper.hasActivity, runs
 * the callback, and then logs an error if the wait ran out.
 */
package com.brisario.mobileprotect

import android.util.Log
import com.brisario.mobileprotect.model.CallbackEvent
import com.brisario.mobileprotect.protection.CrashHelper
import com.brisario.mobileprotect.protection.EMPTY_SUSPENDABLE_CALLBACK
import hooks.StringDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object CallbackHelper {
    suspend fun executeCallbackAfterActivityWithTimeout(
        reason: CallbackEvent,
        cb: suspend (String) -> Unit,
        invokeCallbackOnMainThread: Boolean,
    ) = executeCallbackAfterActivityWithTimeout(reason.eventName, cb, invokeCallbackOnMainThread)

    suspend fun executeCallbackAfterActivityWithTimeout(
        reason: String,
        cb: suspend (String) -> Unit,
        invokeCallbackOnMainThread: Boolean
    ) {
        // avoid notifying the callback if we don't have any
        if (cb == EMPTY_SUSPENDABLE_CALLBACK) {
            return
        }

        // wait with 1s timeout, until we have an active activity
        val hasActivity = withTimeoutOrNull(1000) {
            CrashHelper.hasActivity.await()
        }

        withContext(
            if (invokeCallbackOnMainThread) {
                Dispatchers.Main
            } else {
                Dispatchers.IO
            }
        ) {
            cb.invoke(reason)
        }

        hasActivity.let {
            if (it == null) {
                Log.e(
                    StringDecoder.decode(2517),
                    StringDecoder.decode(2518)
                )
            }
        }
    }
}
