/*
 * Checks Build properties and two file paths against decoded marker strings. On any match it logs
 * an emulator event, logs a second one when the inherited shouldBlock flag is set, and passes the
 * decision to CrashHelper. protectionItem ties the object to its config key, and
 * performEmulatorCheck is the entry point, exposed as a static for Java callers.
 */
package com.brisario.mobileprotect.statuschecks

import android.app.Application
import android.os.Build
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.CallbackEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.protection.CrashHelper
import com.brisario.mobileprotect.protection.ProtectionItem
import hooks.StringDecoder
import java.io.File

object EmulatorCheck : ProtectionItem() {

    override val protectionItem = MobileProtectConfig.EMULATOR_PROTECTION
    @JvmStatic
    fun performEmulatorCheck(hostApplication: Application) {
        // Runs once per call with no polling or retry; a false result does nothing.
        if (isEmulator()) {

            val callbackEvent = CallbackEvent.EMULATOR_PROTECTION
            SdkEvent.logNewEvent(StringDecoder.decode(2090), null, hostApplication, callbackEvent)

			if (shouldBlock) {
				SdkEvent.logNewEvent(StringDecoder.decode(2091), null, hostApplication, CallbackEvent.EMULATOR_PROTECTION)
			}

            // Comes after both log calls, so the events are issued before any crash.
            CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
        }
    }

    // Matches build properties and files typical of emulator images
    private fun isEmulator(): Boolean {
        // && binds tighter than ||, so the first test needs both BRAND and DEVICE to share the
        // decoded prefix. The BRAND and MANUFACTURER pair near the end is likewise one joint
        // condition, while every other test is enough on its own. Lowercased properties match
        // regardless of case, and the rest are case-sensitive. Evaluation short-circuits, so the
        // two file checks run only when no property matched.
        return (Build.BRAND.startsWith(StringDecoder.decode(2058)) && Build.DEVICE.startsWith(StringDecoder.decode(2058))
                || Build.FINGERPRINT.startsWith(StringDecoder.decode(2058))
                || Build.FINGERPRINT.startsWith(StringDecoder.decode(2061))
                || Build.PRODUCT.contains(StringDecoder.decode(2063))
                || Build.MODEL.contains(StringDecoder.decode(2065))
                || Build.PRODUCT.contains(StringDecoder.decode(2066))
                || Build.MODEL.contains(StringDecoder.decode(2067))
                || Build.MODEL.contains(StringDecoder.decode(2068))
                || Build.PRODUCT.contains(StringDecoder.decode(2069))
                || Build.PRODUCT.contains(StringDecoder.decode(2067))
                || Build.PRODUCT.contains(StringDecoder.decode(2070))
                || Build.PRODUCT.contains(StringDecoder.decode(2071))
                || Build.PRODUCT.contains(StringDecoder.decode(2072))
                || Build.HARDWARE.contains(StringDecoder.decode(2074))
                || Build.HARDWARE.contains(StringDecoder.decode(2075))
                || Build.MANUFACTURER.contains(StringDecoder.decode(2077))
                || Build.HARDWARE.contains(StringDecoder.decode(2078))
                || Build.PRODUCT.contains(StringDecoder.decode(2079))
                || Build.MODEL.lowercase().contains(StringDecoder.decode(2081))
                || Build.BOARD.lowercase().contains(StringDecoder.decode(2083))
                || Build.BOOTLOADER.lowercase().contains(StringDecoder.decode(2083))
                || Build.HARDWARE.lowercase().contains(StringDecoder.decode(2083))
                || Build.PRODUCT.lowercase().contains(StringDecoder.decode(2083))
                || Build.SERIAL.lowercase().contains(StringDecoder.decode(2083))
                || Build.BRAND.contains(StringDecoder.decode(2086))
                && Build.MANUFACTURER.contains(StringDecoder.decode(2061))
                || File(StringDecoder.decode(2087)).exists() || File(StringDecoder.decode(2088)).exists())
    }
}
