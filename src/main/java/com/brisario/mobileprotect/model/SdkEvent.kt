/*
 * Models one recorded SDK event and creates new ones. logNewEvent logs the message and passes it
 * to antiFraudCallback. It then stores a new event through MobileProtectDbHandler and, when a
 * CallbackEvent is given, launches an IO coroutine that invokes the client callback through
 * CallbackHelper.
 */
package com.brisario.mobileprotect.model

import android.content.Context
import android.util.Log
import com.brisario.mobileprotect.CallbackHelper
import com.brisario.mobileprotect.EventsCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import hooks.X
import java.util.Date
import java.util.UUID

class SdkEvent {
    var eventId: String? = null
    var eventType: String? = null
    var eventContext: EventContext? = null
    var eventTimeStamp: Long = 0

    /**
     * Called only from logNewEvent. A null context becomes EventContext(null), so events built
     * here never have a null eventContext.
     */
    private constructor(eventType: String, eventContext: EventContext?) {
        eventId = UUID.randomUUID().toString()
        this.eventType = eventType
        this.eventContext = eventContext ?: EventContext(null) // default event context
        // Integer division turns milliseconds into whole Unix seconds, e.g. 1700000000123 becomes
        // 1700000000.
        eventTimeStamp = Date().time / 1000
    }

    /**
     * Leaves the id, type and context null and the timestamp 0 until the setters fill them.
     */
    constructor()

    companion object {
        // Defaults to a no-op. A replacement receives each message that passes the Context check.
        var antiFraudCallback: (String) -> Unit = { _ -> }

        @JvmStatic
        fun logNewEvent(name: String, context: EventContext?, appContext: Context?) {
            logNewEvent(name, context, appContext, null)
        }

        @JvmStatic
        fun logNewEvent(msg: String, eventContext: EventContext?, appContext: Context?, callbackEvent: CallbackEvent? = null) {
            // Without a Context, nothing is logged, forwarded or stored, since the database
            // handler needs one.
            if (appContext == null) return

            Log.d(X.a(2603), msg)
            antiFraudCallback(msg)

            insertEventIntoDb(SdkEvent(msg, eventContext), appContext)

            callbackEvent?.let {
                // Each call gets a new scope and returns without waiting for the callback.
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    CallbackHelper.executeCallbackAfterActivityWithTimeout(it, EventsCallback.callback, EventsCallback.invokeCallbackOnMainThread)
                }
            }
        }

        // Serializes inserts made by concurrent logNewEvent calls.
        @Synchronized
        private fun insertEventIntoDb(sdkEvent: SdkEvent, context: Context) {
            MobileProtectDbHandler.getInstance(context).insertSdkEvent(sdkEvent)
        }
    }
}
