/*
 * Reads two global integer settings through the content resolver. For each one equal to 1, it logs
 * a matching callback event. runChecks runs both checks in a fixed order, and neither check blocks
 * or crashes the app.
 */
package com.brisario.mobileprotect.statuschecks

import android.content.Context
import android.provider.Settings
import com.brisario.mobileprotect.model.CallbackEvent
import com.brisario.mobileprotect.model.SdkEvent
import hooks.StringDecoder

object DeveloperOptions {
    fun runChecks(context: Context) {
        checkIfAdbIsEnabled(context)
        checkIfDevOptionsEnabled(context)
    }

    private fun checkIfAdbIsEnabled(context: Context) {
        // A missing setting falls back to 0 and so counts as off. Only the exact value 1 triggers
        // the event.
        val status = Settings.Global.getInt(context.contentResolver, StringDecoder.decode(1968), 0)

        if (status == 1) {
            SdkEvent.logNewEvent(
                StringDecoder.decode(1969),
                null,
                context,
                CallbackEvent.USB_DEBUGGING_ON
            )
        }
    }

    private fun checkIfDevOptionsEnabled(context: Context) {
        // Uses the same rule as the check above: default 0, and only 1 logs an event.
        val devSettingsStatus = Settings.Global.getInt(
            context.contentResolver,
            StringDecoder.decode(1970), 0)

        if (devSettingsStatus == 1) {
            SdkEvent.logNewEvent(
                StringDecoder.decode(1971),
                null,
                context,
                CallbackEvent.DEVELOPER_OPTIONS_ON
            )
        }
    }
}
