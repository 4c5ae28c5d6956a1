/*
 * Clears the clipboard a configurable time after its content changes, if the clipboard entry in
 * the SDK config is enabled. init stores the timeout and registers the change listener. Each
 * change restarts a 500 ms debounce, and when that fires it either schedules the clear after
 * timeoutMs or logs an event because expiration is off. Timers are replaced rather than reused,
 * since a cancelled java.util.Timer cannot schedule again.
 */
@file:JvmName("ClipboardExpirationServiceKt")
@file:JvmMultifileClass

package com.brisario.mobileprotect.remediations

import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import com.brisario.mobileprotect.IndividualConfig
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.SdkEvent
import hooks.StringDecoder
import java.util.Timer
import java.util.TimerTask

private const val DEFAULT_TIMEOUT = 60 * 1000L
private const val DEBOUNCE_DURATION = 500L

class ClipboardExpirationService(
    val context: Context,
    mobileProtectConfig: MobileProtectConfig
) {
    /**
     * Null when the map has no CLIPBOARD entry; expirationEnabled then reads false.
     */
    private val config = mobileProtectConfig.individualConfigMap[MobileProtectConfig.CLIPBOARD]

    private var timeoutMs: Long = DEFAULT_TIMEOUT
    private var debounceTimer = Timer()
    private var clearTimer = Timer()

    private val expirationEnabled: Boolean get() = this.config?.isEnabled ?: false

    private val clipboardManager by lazy {
        context.getSystemService(StringDecoder.decode(3451)) as ClipboardManager
    }

    /**
     * Nothing is watched until this runs, because the listener is registered only here.
     */
    fun init(timeout: Long = DEFAULT_TIMEOUT) {
        this.timeoutMs = timeout
        this.clipboardManager.addPrimaryClipChangedListener(primaryClipChangedListener)
    }

    /**
     * Property initializers run at construction, so the listener exists before init can be called,
     * even though it is declared below init.
     */
    private val primaryClipChangedListener = ClipboardManager.OnPrimaryClipChangedListener {
        if (this.clipboardManager.containsPrimaryClip(this.context)) {
            debounce()
        }
    }

    // Waits for the clip changes to settle before scheduling the clean-up
    private fun debounce() {
        // With three copies 200 ms apart, each cancels the previous task, so only one run happens,
        // 500 ms after the last copy.
        debounceTimer.cancel()
        debounceTimer = Timer()
        debounceTimer.schedule(
            object : TimerTask() {
                override fun run() {
                    // The flag is read when the debounce fires, not when the clip changed.
                    if (expirationEnabled) {
                        cleanClipboardAfterTimeout()
                    } else {
                        SdkEvent.logNewEvent(
                            StringDecoder.decode(1660),
                            null,
                            context
                        )
                    }
                }
            },
            DEBOUNCE_DURATION
        )
    }

    private fun cleanClipboardAfterTimeout() {
        // A newer clip restarts the countdown, so with the default 60000 ms the clipboard clears
        // 60.5 s after the last settled change.
        clearTimer.cancel()
        clearTimer = Timer()
        clearTimer.schedule(
            object : TimerTask() {
                override fun run() {
                    cleanClipboard()
                }
            },
            timeoutMs
        )
    }

    private fun cleanClipboard() {
        try {
            clipboardManager.clearPrimaryClip()
            SdkEvent.logNewEvent(StringDecoder.decode(2417), null, context)
        } catch (e: Throwable) {
            Log.e(StringDecoder.decode(2418), StringDecoder.decode(2419), e)
        }
    }
}
