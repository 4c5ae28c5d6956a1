/*
 * Starts a native protection layer and turns its reports into SDK events. initialize runs only
 * when the page size is 4096 bytes and the config entry is enabled, stores the application context
 * and passes the current blocking flag to native code. onNativeMessage maps each reported integer
 * to a DetectionEvent, logs a message for the three detection kinds and then forwards the raw
 * value and message to an optional NativeCallback. The stored context and callback are shared
 * object state that this delivery path reads.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.SdkEvent
import hooks.StringDecoder

internal object DynamicObfuscation : ProtectionItem() {

    override val protectionItem = MobileProtectConfig.DYNAMIC_OBFUSCATION
    /**
     * Stays null until initialize gets past the page-size check, so events delivered before then
     * are logged without a context.
     */
    private var appContext: Application? = null
    /**
     * May be set or cleared at any time; null simply stops forwarding.
     */
    private var nativeCallback: NativeCallback? = null

    fun setNativeCallback(callback: NativeCallback?) {
        nativeCallback = callback
    }

    /**
     * Initialize the native library and start the protection for Code Integrity, ART hooks, and Frida trace detection.
     * @param appContext The Application context
     * @param mpConfig The MobileProtectConfig
     */
    fun initialize(appContext: Application, mpConfig: MobileProtectConfig) {
        // Skip unless the page size is 4096 bytes
        if (Os.sysconf(OsConstants._SC_PAGE_SIZE) != 4096L) {
            return
        }
        this.appContext = appContext
        val dosConfig = mpConfig.individualConfigMap[MobileProtectConfig.DYNAMIC_OBFUSCATION]
        // Only initialize the dynamic obfuscation if enabled.
        if (dosConfig != null && dosConfig.isEnabled) {
            try {
                // shouldBlock is passed by value, so config changes made after this call do not
                // reach the native side through it.
                nativeInitialize(shouldBlock)
            } catch (unsatisfiedLinkError: UnsatisfiedLinkError) {
                // A failed native link propagates to the caller as a RuntimeException, while any
                // other throwable is only logged and initialize returns normally.
                throw RuntimeException(StringDecoder.decode(1790))
            } catch (throwable: Throwable) {
                val msg = StringBuilder(StringDecoder.decode(1788)).apply {
                    throwable.printStackTrace()
                    append(Log.getStackTraceString(throwable))
                }.toString()
                Log.e(StringDecoder.decode(1789), msg)
            }
        }
    }

    @JvmStatic
    private fun onNativeMessage(eventValue: Int, message: String) {
        // fromInt throws for any value outside 0..3, for example 7, so such a message leaves
        // before nativeCallback is called.
        when (DetectionEvent.fromInt(eventValue)) {
            DetectionEvent.CODE_INTEGRITY_VIOLATION -> {
                SdkEvent.logNewEvent(
                    msg = StringDecoder.decode(1785),
                    null,
                    appContext = appContext
                )
            }

            DetectionEvent.ART_HOOK_DETECTED -> {
                SdkEvent.logNewEvent(
                    msg = StringDecoder.decode(1784),
                    null,
                    appContext = appContext
                )
            }

            DetectionEvent.FRIDA_TRACE_DETECTED -> {
                SdkEvent.logNewEvent(
                    msg = StringDecoder.decode(1783),
                    null,
                    appContext = appContext
                )
            }

            else -> {}
        }

        // Reached for every known value, including CHECK_IN, which logs nothing above but is still
        // forwarded.
        nativeCallback?.onNativeMessage(eventValue, message)
    }

    private external fun nativeInitialize(shouldBlock: Boolean)

    enum class DetectionEvent(val value: Int) {
        CHECK_IN(0),
        CODE_INTEGRITY_VIOLATION(1),
        ART_HOOK_DETECTED(2),
        FRIDA_TRACE_DETECTED(3);

        companion object {
            fun fromInt(value: Int): DetectionEvent {
                // Linear search over the four constants; the first one whose value matches is
                // returned.
                return DetectionEvent.values().find { it.value == value } ?: throw IllegalArgumentException("${StringDecoder.decode(1845)}$value")
            }
        }
    }
}
