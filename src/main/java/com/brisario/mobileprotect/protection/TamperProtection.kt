/*
 * Runs three tamper scans on process files and the current stack. It logs a detection event, plus
 * a block event when configured, then checks an SELinux property, and only afterwards asks
 * CrashHelper whether to crash. Each scan swallows its own errors and reports false, so a scan
 * that cannot read its source counts as clean.
 */
package com.brisario.mobileprotect.protection

import android.content.Context
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.CallbackEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.readProp
import hooks.StringDecoder
import java.io.File
import kotlin.reflect.jvm.isAccessible

internal object TamperProtection : ProtectionItem() {

    override val protectionItem = MobileProtectConfig.TAMPER_DETECTION

    fun protectFromTampering(appContext: Context) {
        // Scans run in order and stop at the first hit: a match in the maps scan skips the task
        // and stack scans.
        var tamperChecksFailed = findTamperingInProcessMaps()

        if (!tamperChecksFailed) {
            tamperChecksFailed = findTamperingInProcessTasks()
        }

        if (!tamperChecksFailed) {
            tamperChecksFailed = isXposedInStack()
        }

        if (tamperChecksFailed) {
            SdkEvent.logNewEvent(
                msg = StringDecoder.decode(1525),
                null,
                appContext = appContext,
                callbackEvent = CallbackEvent.TAMPER_DETECTION
            )

            if (shouldBlock) {
                SdkEvent.logNewEvent(
                    msg = StringDecoder.decode(1526),
                    null,
                    appContext = appContext,
                    callbackEvent = CallbackEvent.TAMPER_DETECTION
                )
            }
        }

        // Runs on every call, tampered or not, and before any crash, so its event is logged first.
        readSeLinuxStatus(appContext)

        if (tamperChecksFailed) {
            CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
        }
    }

    private fun readSeLinuxStatus(appContext: Context) {
        val propKey = StringDecoder.decode(1521)
        // Logs only when the property value exactly equals the decoded string.
        if (readProp(propKey) == StringDecoder.decode(1522)) {
            SdkEvent.logNewEvent(
                msg = StringDecoder.decode(1523),
                null,
                appContext = appContext,
                callbackEvent = CallbackEvent.SELINUX_DISABLED
            )
        }
    }

    private fun findTamperingInProcessTasks(): Boolean {
        val procDir = StringDecoder.decode(1506)
        val searchedStrings = listOf(StringDecoder.decode(1507),StringDecoder.decode(1508))
        // Build a single pattern from the searched strings
        val regex = Regex(searchedStrings.joinToString(StringDecoder.decode(1509), StringDecoder.decode(1510)))
        return try {
            // A null directory listing gives false through the elvis. Only entries whose name ends
            // in a digit are read, and any stops at the first file whose text matches.
            File(procDir + android.os.Process.myPid() + StringDecoder.decode(1511)).list()?.filter { it.last().isDigit() }?.any { tid ->
                val file = File(procDir + android.os.Process.myPid() + StringDecoder.decode(1513) + tid + StringDecoder.decode(1514))
                file.exists() && regex.containsMatchIn(file.readText())
            }
                ?: false
        } catch (e: Throwable) {
            // Any read or regex error reports no tampering.
            false
        }
    }

    private fun isXposedInStack(): Boolean {
        val stackTraces = Thread.currentThread().stackTrace
        val frameClassKey = StringDecoder.decode(1517)
        // Keeps only the first frame whose class name contains the key.
        val matchedFrame = stackTraces.firstOrNull { it.className.contains(frameClassKey) }

        // When both keys appear on the stack, the result is false even if the loaded-class check
        // below would succeed.
        if (matchedFrame != null &&
            stackTraces.any { it.className.contains(StringDecoder.decode(1518)) }
        ) {
            return false
        }

        val loadedClassKey = StringDecoder.decode(1520)
        val loadedClass = ClassLoader.getSystemClassLoader().findLoadedClassReflect(loadedClassKey)

        // For example, a matching frame without the second key gives true, whatever the class
        // lookup returns.
        return loadedClass != null || matchedFrame != null
    }

    private fun findTamperingInProcessMaps(): Boolean {
        try {
            // useLines closes the reader even when the inline return true exits the function from
            // inside the loop.
            File(StringDecoder.decode(1502) + android.os.Process.myPid() + StringDecoder.decode(1503)).bufferedReader().useLines { lines ->
                for (line in lines) {
                    if (line.contains(StringDecoder.decode(1504), ignoreCase = true) ||
                        line.contains(StringDecoder.decode(1505), ignoreCase = true)
                    ) {
                        return true
                    }
                }
            }
        } catch (e: Throwable) { }

        return false
    }

    /**
     * Reflectively invokes a member of this class loader with the given arguments.
     */
    private fun ClassLoader.findLoadedClassReflect(vararg args: Any?): Any? {
        // Looks up the first member named by the decoded string on the loader's runtime class and
        // makes it accessible. It calls that member with this loader as receiver, returning null
        // when no such member exists or any step throws.
        return try {
            val kClass = this::class
            val findLoadedClassMethod =
                kClass.members.find { it.name == StringDecoder.decode(1501) }
            findLoadedClassMethod?.apply { isAccessible = true }?.call(this, *args)
        } catch (e: Throwable) {
            null
        }
    }
}
