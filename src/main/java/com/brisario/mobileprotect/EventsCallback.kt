package com.brisario.mobileprotect

import com.brisario.mobileprotect.protection.EMPTY_SUSPENDABLE_CALLBACK

/**
 * If callback is left as EMPTY_SUSPENDABLE_CALLBACK, CallbackHelper skips both the activity wait
 * and the call.
 */
object EventsCallback {
    /**
     * callback invoked with the name of an event
     */
    var callback: suspend (String) -> Unit = EMPTY_SUSPENDABLE_CALLBACK

    /**
     * should your callback be invoked on Dispatchers.Main
     */
    var invokeCallbackOnMainThread = true
}
