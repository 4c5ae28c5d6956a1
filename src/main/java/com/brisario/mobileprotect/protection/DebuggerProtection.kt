/*
 * Watches for an attached debugger and reports whether the installed app is built debuggable.
 * protectFromDebug starts a coroutine that polls every 500 ms for the rest of the process, logging
 * an event the first time a debugger is seen. While a debugger stays attached it also logs a block
 * event when blocking is configured, and hands the crash decision to CrashHelper.
 * checkDebugEnabledApk is a one-shot check that logs and returns its result.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Debug
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.CallbackEvent
import com.brisario.mobileprotect.model.SdkEvent
import hooks.StringDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object DebuggerProtection : ProtectionItem() {

    override val protectionItem = MobileProtectConfig.DEBUGGER_PROTECTION

    fun protectFromDebug(appContext: Application) {
        // Each call builds a new scope that is never cancelled, so calling protectFromDebug twice
        // starts two independent polling loops.
        val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        coroutineScope.launch {
            var loggedOnce = false
        while (true) {
            if (Debug.isDebuggerConnected()) {
                // Only log the first time
                if (!loggedOnce) {
                    SdkEvent.logNewEvent(
                        msg = StringDecoder.decode(3036),
                        null,
                        appContext = appContext,
                        callbackEvent = CallbackEvent.DEBUGGER_PROTECTION
                    )
                    loggedOnce = true
                }

                // shouldBlock is read again on every poll, so the block event repeats every 500 ms
                // while a debugger stays attached, unlike the first-sighting event above.
                if (shouldBlock) {
                    SdkEvent.logNewEvent(
                        msg = StringDecoder.decode(3037),
                        null,
                        appContext = appContext,
                        callbackEvent = CallbackEvent.DEBUGGER_PROTECTION
                    )
                }

                // Reached on every poll that sees a debugger; CrashHelper decides from shouldBlock
                // whether to actually crash.
                CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
            }
            delay(500) // Check every 500 ms
        }
        }
    }

    fun checkDebugEnabledApk(appContext: Application): Boolean {
        // Bitwise test of the manifest flags: any flags value with the FLAG_DEBUGGABLE bit set
        // gives a non-zero result, whatever the other bits are.
        val isDebuggable = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggable) {
            SdkEvent.logNewEvent(
                msg = StringDecoder.decode(2304),
                null,
                appContext = appContext,
                callbackEvent = CallbackEvent.DEBUG_ENABLED_APK,
            )
        }

        // Only logs; nothing here blocks or crashes, so the caller must act on the returned value.
        return isDebuggable
    }
}
