/*
 * Detects signs that the device is rooted, runs an emulator check and reports findings as SDK
 * events. initialize runs the root-process check and then hands off to EmulatorCheck.
 * checkRunningAsRoot acts only when its config entry is enabled, and checkUnlockedBootloader
 * compares two system properties. isRoot chains a native check, a file-existence scan, a mounts
 * scan, a command and a property test, and returns true at the first positive. Encoded strings are
 * decoded through StringDecoder where each is used, except the path list, which is decoded once
 * when the object initializes.
 */
package com.brisario.mobileprotect.statuschecks

import android.app.Application
import android.os.Build
import android.os.Process
import android.util.Log
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.executeSimpleCommand
import com.brisario.mobileprotect.model.CallbackEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.readProp
import hooks.StringDecoder
import java.io.File
import java.io.IOException

internal object IntegrityChecks {
    /**
     * Decoded once, when the object is first accessed; hasSuperUserBinary treats each entry as a
     * file path.
     */
    private val rootPaths: Array<String> = arrayOf(
        StringDecoder.decode(0x8a0),
        StringDecoder.decode(0x8a1),
        StringDecoder.decode(0x8a2),
        StringDecoder.decode(0x8a3),
        StringDecoder.decode(0x8a4),
        StringDecoder.decode(0x8a5),
        StringDecoder.decode(0x8a6),
        StringDecoder.decode(0x8a7),
        StringDecoder.decode(0x8a8),
        StringDecoder.decode(0x8a9),
        StringDecoder.decode(0x8aa),
        StringDecoder.decode(0x8ab),
        StringDecoder.decode(0x8ac),
        StringDecoder.decode(0x8ad),
        StringDecoder.decode(0x8ae)
    )

    /**
     * Implemented in native code; isRoot calls it first, and a missing native library surfaces
     * there as UnsatisfiedLinkError.
     */
    external fun nativeIsRooted(): Boolean

    @JvmStatic
    fun initialize(hostApplication: Application) {
        // The root-process check runs before the emulator check; isRoot is not called on this
        // path.
        this.checkRunningAsRoot(hostApplication)
        EmulatorCheck.performEmulatorCheck(hostApplication)
    }

    /**
     * Perform the Superuser Status Check.
     */
    fun checkRunningAsRoot(hostApplication: Application) {
        // A null config, a missing map entry or a disabled entry all skip the check, because only
        // an explicit true passes the condition below.
        val statusCheck = MobileProtect._config?.individualConfigMap?.get(MobileProtectConfig.RUNNING_AS_ROOT_DETECTION)
        if (statusCheck?.isEnabled == true) {
            if (this.isRunningAsRoot()) {
                SdkEvent.logNewEvent(
                    StringDecoder.decode(0x8c3),
                    null,
                    hostApplication,
                    CallbackEvent.RUNNING_AS_ROOT
                )
            }
        }
    }

    @JvmStatic
    fun checkUnlockedBootloader(hostApplication: Application) {
        // Either property matching its expected value reports an unlocked bootloader
        val firstProperty = readProp(StringDecoder.decode(0x8b0))
        // The || short-circuits, so the second property is read only when the first does not
        // match.
        if (firstProperty == StringDecoder.decode(0x8b1) ||
            readProp(StringDecoder.decode(0x8b2)) == StringDecoder.decode(0x8b3)
        ) {
            SdkEvent.logNewEvent(
                StringDecoder.decode(0x8b4),
                null,
                hostApplication,
                CallbackEvent.UNLOCKED_BOOTLOADER_DETECTED
            )
        }
    }

    private fun isRunningAsRoot(): Boolean {
        // Any exception from building or running the command yields false, so a command that
        // cannot run counts as not rooted.
        return runCatching {
            val rootCheckCommand = arrayOf(
                StringDecoder.decode(0x8bf),
                StringDecoder.decode(0x8c0),
                StringDecoder.decode(0x8c1)
            )
            // Output that is empty or only whitespace means no root; anything else is the signal.
            executeSimpleCommand(rootCheckCommand).isNotBlank()
        }.getOrDefault(false)
    }

    /**
     * Check for a Superuser binary on the device by searching known locations.
     */
    private fun hasSuperUserBinary(): Boolean {
        // Returns on the first path that exists; an exception on one path is logged and the loop
        // continues with the next.
        for (path in rootPaths) {
            try {
                val file = File(path)
                if (file.exists()) {
                    return true
                }
            } catch (e: Exception) {
                val message = e.message ?: StringDecoder.decode(0x8b9)
                Log.d(StringDecoder.decode(0x8ba), message, )
            }
        }
        return false
    }
    
    /**
     * Check various properties to determine if the device has been rooted.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun isRoot(): Boolean {

        // An UnsatisfiedLinkError is rethrown as a RuntimeException, while any other throwable is
        // logged with its stack trace and treated as not rooted, so the later checks still run.
        val isRootedUsingNativeCheck = try {
            nativeIsRooted()
        } catch (e: UnsatisfiedLinkError) {
            throw RuntimeException(StringDecoder.decode(0x8ca))
        } catch (e: Throwable) {
            val message = StringDecoder.decode(0x8c4) + Log.getStackTraceString(e)
            Log.e(StringDecoder.decode(0x8c5), message)
            false
        }
        if (isRootedUsingNativeCheck) return true

        if (this.hasSuperUserBinary()) {
            return true
        }

        /**
         * Search system mount points for evidence that the device has been rooted.
         */
        if (this.findRootInMounts()) {
            return true
        }

        // Any output from this command counts as a root indicator
        val rootCheckCommand = arrayOf(
            StringDecoder.decode(0x8c6),
            StringDecoder.decode(0x8c7)
        )
        // Unlike isRunningAsRoot, this call is not wrapped in runCatching, so an exception from
        // executeSimpleCommand propagates to the caller.
        executeSimpleCommand(rootCheckCommand).let {
            if (it.isNotBlank()) {
                return true
            }
        }

        // Property check, not applied to OnePlus 6T models
        readProp(
            StringDecoder.decode(0x8c8)
        ).let {
            // Both conditions must hold: a matching property on a device whose model matches
            // either prefix is ignored.
            if (it == StringDecoder.decode(0x8c9) && !this.isDeviceOnePlus6T()) {
                return true
            }
        }

        // Reached only when every earlier check came back negative.
        return false
    }

    /**
     * Whether the device model starts with one of the listed model prefixes.
     */
    private fun isDeviceOnePlus6T(): Boolean {
        val models = listOf(
            StringDecoder.decode(0x8bc),
            StringDecoder.decode(0x8bd)
        )

        // This is a prefix match, so any model string beginning with either decoded value counts.
        return models.any { Build.MODEL.startsWith(it) }
    }

    /**
     * Runs a command on a path built around this process's pid and searches its output
     * for a root marker, ignoring case.
     */
    private fun findRootInMounts(): Boolean {
        return runCatching {
            val pathPrefix = StringDecoder.decode(0x8b5)
            val commandName = StringDecoder.decode(0x8b6)
            val pid = Process.myPid()
            val pathSuffix = StringDecoder.decode(0x8b7)
            // The pid sits between prefix and suffix as one argument; for pid 1234 it is prefix +
            // "1234" + suffix.
            val mountsCommand = arrayOf(commandName, pathPrefix + pid + pathSuffix)
            // If the command fails, runCatching turns the exception into false.
            val mounts = executeSimpleCommand(mountsCommand)

            val rootMarker = StringDecoder.decode(0x8b8)

            mounts.contains(rootMarker, true)
        }.getOrDefault(false)
    }
}
