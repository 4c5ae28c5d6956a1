/*
 * Decides whether a captured request gets reported and, if so, logs it as an SdkEvent. Reporting
 * needs a loaded MobileProtect config whose coverage-metrics entry is absent or enabled. Requests
 * already in the deque, on site-local numeric hosts, or with hosts matching the ignore pattern are
 * dropped. Each request that is reported is then added to the deque.
 */
package com.brisario.mobileprotect.coverage.network

import android.content.Context
import android.net.InetAddresses
import android.net.Uri
import android.os.Build
import android.util.Patterns
import com.brisario.mobileprotect.IndividualConfig
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.dequeLimiter
import com.brisario.mobileprotect.model.SdkEvent
import hooks.StringDecoder
import java.net.InetAddress

object NetworkCaptureService {
    /**
     * The two decoded patterns are joined with decode(2164) as separator and decode(2165) as
     * prefix into one regex.
     */
    private val domainsToIgnore: Regex = listOf(
        StringDecoder.decode(2162),
        StringDecoder.decode(2163)
        ).joinToString(StringDecoder.decode(2164), StringDecoder.decode(2165)).toRegex()

    /**
     * RequestData is a data class, so a request counts as already seen when its URL, method and
     * content type all match one held here.
     */
    private val limitedDeque by dequeLimiter<RequestData>(100)

    private fun getConfig(): IndividualConfig? {
        return MobileProtect._config?.individualConfigMap?.get(MobileProtectConfig.COVERAGE_METRICS)
    }

    /**
     * With a config loaded but no coverage-metrics entry, this returns true, so reporting is on by
     * default.
     */
    private fun getShouldReport(): Boolean {
        return MobileProtect._config != null &&
            (getConfig() == null ||
            getConfig()?.isEnabled == true)
    }

    fun logRequest(requestData: RequestData) {
        if (getShouldReport() && requestData !in limitedDeque) {
            dedupeAndFilter(requestData) {
                SdkEvent.logNewEvent(StringDecoder.decode(2167), requestData.toEventContextMap(), MobileProtect._hostApplication as Context)
            }
        }
    }

    /**
     * The action runs before the add, so if logging throws, the request is not recorded and can be
     * reported again.
     */
    private inline fun dedupeAndFilter(requestData: RequestData?, action: () -> Unit) {
        if (requestData == null) return
        if (requestData in limitedDeque) return

        // A URL with no parsable host falls back to the whole string.
        val domain = Uri.parse(requestData.url).host ?: requestData.url
        if (isIpValid(domain)) {
            try {
                // Only numeric hosts reach getByName, so it parses the literal rather than
                // resolving a name; a parse failure is ignored and filtering continues.
                if (InetAddress.getByName(domain).isSiteLocalAddress) {
                    return
                }
            } catch (ignored: Throwable) { }
        }

        // The ignore pattern may match anywhere in the host.
        if (domain.contains(domainsToIgnore)) return

        action()
        limitedDeque.add(requestData)
    }

    private fun isIpValid(address: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            InetAddresses.isNumericAddress(address)
        } else {
            Patterns.IP_ADDRESS.matcher(address).matches() }
    }
}
