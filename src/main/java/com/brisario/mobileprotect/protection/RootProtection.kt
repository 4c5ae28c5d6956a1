/*
 * Runs IntegrityChecks.isRoot once per call. When that check reports root signs it logs a
 * detection event, logs a second event if blocking is configured, and then lets CrashHelper decide
 * whether to crash. Nothing happens when no signs are found.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.CallbackEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.statuschecks.IntegrityChecks
import hooks.StringDecoder
import java.io.IOException

internal object RootProtection : ProtectionItem() {

    override val protectionItem = MobileProtectConfig.ROOT_DETECTION

    @Throws(IOException::class, InterruptedException::class)
    fun protectFromRoot(appContext: Application) {
        val containsRootSigns = IntegrityChecks.isRoot()
        if (containsRootSigns) {
            SdkEvent.logNewEvent(
                msg = StringDecoder.decode(42),
                null,
                appContext = appContext,
                callbackEvent = CallbackEvent.ROOT_DETECTED
            )

            if (shouldBlock) {
                // This second event carries no callbackEvent, unlike the detection event above.
                SdkEvent.logNewEvent(
                    msg = StringDecoder.decode(43),
                    null,
                    appContext = appContext
                )
            }

            // Only reached when root signs were found, so a clean device never reaches the crash
            // path.
            CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
        }
    }
}
