/*
 * Starts a background check that, once a permission check passes, polls connectivity until the
 * active network reports a VPN transport. It then logs an event, logs a second one when the
 * inherited shouldBlock flag is set, and hands the decision to CrashHelper. protectionItem ties
 * the object to its config key, and each run call starts its own independent polling loop.
 */
package com.brisario.mobileprotect.protection

import android.app.Application
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.app.ActivityCompat
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.SdkEvent
import hooks.StringDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object VirtualPrivateNetwork : ProtectionItem() {

    override val protectionItem = MobileProtectConfig.VIRTUAL_PRIVATE_NETWORK

    fun run(appContext: Application) {
        val permissionStatus = ActivityCompat.checkSelfPermission(appContext, StringDecoder.decode(1884))

        // Without the permission the method returns before any coroutine starts, so no VPN check
        // happens at all.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // SupervisorJob plus the IO dispatcher keeps the blocking system-service calls off the
        // main thread; the scope is not stored anywhere.
        val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Polls the active network every 500 ms until it goes over a VPN transport
        coroutineScope.launch {
            var isVpnRunning = false

            while (true) {
                try {
                    val connectivityManager = appContext.getSystemService(StringDecoder.decode(1867)) as ConnectivityManager
                    val cap = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    // A null capabilities object, as when no network is active, counts as no VPN.
                    isVpnRunning = cap?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
                }
                catch (_: Throwable) { }

                if (isVpnRunning) {
                    SdkEvent.logNewEvent(StringDecoder.decode(1869), null, appContext)

                    if (shouldBlock) {
                        SdkEvent.logNewEvent(StringDecoder.decode(1870), null, appContext)
                    }

                    CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
                    // Breaking ends the polling, so each run call reports a VPN at most once.
                    break
                }

                delay(500)
            }
        }
    }
}
