/*
 * Builds a MobileProtectConfig from either a configuration object or an XML resource id, stores
 * the host application and that config in shared fields, then starts the protection, remediation
 * and status-check components in a fixed order. All of init runs inside one catch-all, so a bad
 * config or a failing component is logged and init returns normally instead of throwing to the
 * host. Detection and event callbacks live in CrashHelper and EventsCallback; the setters here
 * only assign them, so they work before or after init. The telemetry synchronizer is created
 * during init, so forceSendTelemetryEvents does nothing until init has reached that step.
 */
package com.brisario.mobileprotect

import android.app.Application
import android.util.Log

import com.brisario.mobileprotect.frauddetection.UserData
import com.brisario.mobileprotect.model.SdkEvent
import com.brisario.mobileprotect.network.TelemetryServerSynchronizer
import com.brisario.mobileprotect.protection.CheatingProtection
import com.brisario.mobileprotect.protection.CloneProtection
import com.brisario.mobileprotect.protection.CrashHelper
import com.brisario.mobileprotect.protection.EMPTY_SUSPENDABLE_CALLBACK
import com.brisario.mobileprotect.protection.DebuggerProtection
import com.brisario.mobileprotect.protection.DynamicObfuscation
import com.brisario.mobileprotect.protection.RootProtection
import com.brisario.mobileprotect.protection.TamperProtection
import com.brisario.mobileprotect.protection.VirtualPrivateNetwork
import com.brisario.mobileprotect.remediations.ClipboardExpirationService
import com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections.ActivityLifecycleCallbackManager
import com.brisario.mobileprotect.statuschecks.DeveloperOptions
import com.brisario.mobileprotect.statuschecks.IntegrityChecks

import java.io.IOException

import hooks.X

object MobileProtect {
    /**
     * Null until init has read a config without error; it is then replaced on every later
     * successful init.
     */
    @JvmField
    var _hostApplication: Application? = null

    @JvmField
    var _config: MobileProtectConfig? = null

    /**
     * Exists before init, so an identifier can be stored early and is then reported when init
     * runs.
     */
    val userData = UserData()

    var isAntiFraudEnabled: Boolean = false

    /**
     * Stays null until startAllServices runs, and every use goes through a safe call.
     */
    private var telemetryServerSynchronizer: TelemetryServerSynchronizer? = null

    /**
     * Initialize Mobile Protect.
     *
     * @param hostApplication the host application's Application class
     *
     * @param mobileProtectConfiguration contains the Mobile Protect configuration
     *
     * @param trustkitXmlConfigResId contains the TrustKit configuration values
     *
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun init(
        hostApplication: Application,
        mobileProtectConfiguration: MobileProtectConfiguration,
        trustkitXmlConfigResId: Int = -1
    ) = init(hostApplication, InitConfig(-1, trustkitXmlConfigResId, mobileProtectConfiguration))

    /**
     * Initialize Mobile Protect.
     *
     * @param hostApplication the host application's Application class
     *
     * @param mobileProtectXmlConfigResId contains the Mobile Protect configuration values
     *
     * @param trustkitXmlConfigResId contains the TrustKit configuration values
     *
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun init(hostApplication: Application, mobileProtectXmlConfigResId: Int, trustkitXmlConfigResId: Int = -1) =
        init(hostApplication, InitConfig(mobileProtectXmlConfigResId, trustkitXmlConfigResId))

    @Synchronized
    @JvmStatic
    fun init(hostApplication: Application, initConfig: InitConfig) {
        try {
            val mobileProtectConfig = MobileProtectConfig(hostApplication)

            initConfig.mobileProtectConfiguration?.let { config ->
                mobileProtectConfig.initFromConfiguration(config, initConfig.trustkitXmlConfigResId)
                // When both sources are given, the configuration object is used and the XML id is
                // ignored apart from this warning.
                if (initConfig.mobileProtectXmlConfigResId != -1) {
                    Log.w(
                        X.a(2731),
                        X.a(2732)
                    )
                }
            } ?: run {
                // With neither source, this exception is caught by the outer catch and logged, so
                // the caller sees no error and the shared fields stay unchanged.
                if (initConfig.mobileProtectXmlConfigResId == -1) {
                    throw IllegalArgumentException(X.a(2736))
                }
                mobileProtectConfig.initFromXml(initConfig.mobileProtectXmlConfigResId, initConfig.trustkitXmlConfigResId)
            }

            // Assigned only after the config has been read, so a failed read leaves the previous
            // values in place.
            _hostApplication = hostApplication
            _config = mobileProtectConfig
            // Only the protection callback's thread choice comes from InitConfig; the events
            // callback gets its choice from setEventsCallback.
            CrashHelper.invokeCallbackOnMainThread = initConfig.invokeProtectionCallbackOnMainThread

            // setUserIdentifier skips logging while _hostApplication is null, so an identifier set
            // before init is reported here instead.
            if (userData.userIdentifier.isNotBlank()) {
                SdkEvent.logNewEvent(X.a(2733), null, hostApplication)
            }

            // A native library load failure is logged but does not stop the services below from
            // starting.
            try {
                System.loadLibrary(X.a(2734))
            } catch (e: Throwable) {
                Log.e(X.a(2735), X.a(2727) + Log.getStackTraceString(e))
            }
            // An exception from any component propagates to the outer catch and skips all
            // components after it.
            startAllServices(hostApplication, mobileProtectConfig)
        } catch (e: Throwable) {
            Log.e(X.a(2737), X.a(2728) + Log.getStackTraceString(e))
        }
    }

    /**
     * The synchronizer must be assigned before startTelemetryServerSyncThread, which silently does
     * nothing while it is null.
     */
    @Suppress("NewApi")
    @Throws(IOException::class, InterruptedException::class)
    private fun startAllServices(hostApplication: Application, config: MobileProtectConfig) {
        telemetryServerSynchronizer = TelemetryServerSynchronizer(hostApplication, config.mobileProtectApiKey)
        startTelemetryServerSyncThread()
        DynamicObfuscation.initialize(hostApplication, config)

        RootProtection.protectFromRoot(hostApplication)
        DebuggerProtection.protectFromDebug(hostApplication)
        CloneProtection.protectFromCloning(hostApplication)

        TamperProtection.protectFromTampering(hostApplication)
        CheatingProtection.protectFromCheating(hostApplication)
        VirtualPrivateNetwork.run(hostApplication)

        ActivityLifecycleCallbackManager.initialize(hostApplication, config)
        ClipboardExpirationService(hostApplication, config).init()

        IntegrityChecks.initialize(hostApplication)
        IntegrityChecks.checkUnlockedBootloader(hostApplication)
        DeveloperOptions.runChecks(hostApplication)
        DebuggerProtection.checkDebugEnabledApk(hostApplication)

        // Optional module, invoked reflectively when present
        try {
            // invoke with a null receiver calls a static no-arg method; a missing class, a missing
            // method or any thrown error only produces a debug log.
            Class.forName(X.a(2747)).getDeclaredMethod(X.a(2748)).invoke(null)
        } catch (t: Throwable) {
            Log.d(X.a(2749), X.a(2750))
        }
    }

    @JvmStatic
    fun setUserIdentifier(userIdentifier: String) {
        // Later telemetry reads this shared value, so a new call overwrites the identifier for all
        // following events.
        userData.userIdentifier = userIdentifier
        _hostApplication?.let { application ->
            SdkEvent.logNewEvent(X.a(2746), null, application)
        }
    }

    /**
     * Schedules the telemetry server synchronization.
     */
    @Synchronized
    private fun startTelemetryServerSyncThread() {
        // Only Exception is caught here, so a scheduling failure is logged and init goes on to the
        // protections, while an Error reaches init's outer catch.
        try {
            telemetryServerSynchronizer?.scheduleExecution()
        } catch (e: Exception) {
            Log.d(X.a(2751), e.message ?: X.a(2752))
        }
    }

    /**
     * Force MobileProtect to send current telemetry events.
     */
    fun forceSendTelemetryEvents() {
        // Not synchronized; it uses the synchronizer from the latest init and is a no-op before
        // init.
        telemetryServerSynchronizer?.sendEvents()
    }

    /**
     * Sets your callback to be invoked when Mobile Protect detects malicious behavior.
     *
     * @param callback the callback that Mobile Protect will invoke on malicious behavior detection.
     * Your callback takes a single String argument.
     *
     * @param enableDryRunMode disable the capacity of Mobile Protect to take action (crash) when
     * a malicious behavior is detected.
     *
     */
    @JvmStatic
    @JvmOverloads
    fun setProtectionCallback(
        callback: suspend (String) -> Unit,
        enableDryRunMode: Boolean = false
    ) {
        CrashHelper.callback = callback
        // Stored independently of the callback, so dry-run stays in effect until
        // setProtectionCallback is called again.
        CrashHelper.dryRun = enableDryRunMode
    }

    @JvmStatic
    fun resetProtectionCallback() {
        // Restores the no-op callback but keeps the dry-run flag as last set.
        CrashHelper.callback = EMPTY_SUSPENDABLE_CALLBACK
    }

    @JvmStatic
    @JvmOverloads
    fun setEventsCallback(
        callback: suspend (String) -> Unit,
        executeOnMainThread: Boolean = true
    ) {
        EventsCallback.callback = callback
        EventsCallback.invokeCallbackOnMainThread = executeOnMainThread
    }

    @JvmStatic
    fun resetEventsCallback() {
        // Only the callback is reset; invokeCallbackOnMainThread keeps its last value.
        EventsCallback.callback = EMPTY_SUSPENDABLE_CALLBACK
    }
}
