package com.brisario.mobileprotect.protection

import android.app.Application
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.atLeastOneClassExist
import com.brisario.mobileprotect.model.CallbackEvent
import com.brisario.mobileprotect.model.SdkEvent
import hooks.X

internal object CloneProtection : ProtectionItem() {
    override val protectionItem: String = MobileProtectConfig.CLONED_APP_DETECTION

    /**
     * Logs a detected app clone, logs the block when blocking is enabled,
     * and crashes the app if required.
     */
    fun protectFromCloning(appContext: Application) {
        if (isAppClone()) {
            // Only this event carries a callback event, so it is the one logged on every
            // detection.
            SdkEvent.logNewEvent(
                X.a(3352),
                null,
                appContext,
                CallbackEvent.CLONED_APP_DETECTION
            )
            // The block event is logged only when blocking is enabled; detection alone never logs
            // it.
            if (shouldBlock) {
                SdkEvent.logNewEvent(X.a(3353), null, appContext)
            }
            // Runs last so the detection and block events are logged before any crash.
            CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
        }
    }

    // The app counts as cloned when any of these classes can be loaded
    private fun isAppClone() = atLeastOneClassExist(
        listOf(
            X.a(3350),
            X.a(3348),
            X.a(3349)
        )
    )
}
