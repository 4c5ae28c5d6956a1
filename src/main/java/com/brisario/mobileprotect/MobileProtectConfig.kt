/*
 * Keeps an on/off setting per protection feature plus an API key, starting from built-in defaults.
 * Those defaults are then overridden either from a MobileProtectConfiguration object or from an
 * XML resource walked with a pull parser. The companion's decoded names serve both as keys of
 * individualConfigMap and as the XML element names that open a feature block. Both init methods
 * end by passing the resulting API key and a separate network security XML resource to TrustKit,
 * so the key has to be settled before that call.
 */
package com.brisario.mobileprotect

import android.annotation.SuppressLint
import android.content.Context
import com.brisario.android.trustkit.TrustKit
import hooks.StringDecoder
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class MobileProtectConfig(private val context: Context) {
    companion object {
        @JvmField val CLIPBOARD = StringDecoder.decode(2956)
        @JvmField val CAMERA = StringDecoder.decode(2957)
        @JvmField val DATA_AT_REST_CHECK = StringDecoder.decode(2958)
        @JvmField val DEBUGGER_PROTECTION = StringDecoder.decode(2959)
        @JvmField val DEVICE_IDENTIFIERS = StringDecoder.decode(2960)
        @JvmField val DEVICE_LOCATION = StringDecoder.decode(2961)
        @JvmField val EXIF_LOCATION = StringDecoder.decode(2962)
        @JvmField val ROOT_DETECTION = StringDecoder.decode(2963)
        @JvmField val TAPJACKING_PROTECTION = StringDecoder.decode(2964)
        @JvmField val SCREENCAST_PROTECTION = StringDecoder.decode(2965)
        @JvmField val VERIFY_APPS = StringDecoder.decode(2966)
        @JvmField val PHOTO_ACCESS = StringDecoder.decode(2967)
        @JvmField val VIDEO_ACCESS = StringDecoder.decode(2968)
        @JvmField val DOWNLOAD_ACCESS = StringDecoder.decode(2969)
        @JvmField val CALENDAR_ACCESS = StringDecoder.decode(2970)
        @JvmField val CONTACTS = StringDecoder.decode(2971)
        @JvmField val WEBVIEWS = StringDecoder.decode(2972)
        @JvmField val TLS_PROVIDER_SECURITY = StringDecoder.decode(2973)
        @JvmField val TAMPER_DETECTION = StringDecoder.decode(2974)
        @JvmField val CHEATING_DETECTION = StringDecoder.decode(2975)
        @JvmField val HEALTH_ACCESS = StringDecoder.decode(2976)
        @JvmField val MICROPHONE_ACCESS = StringDecoder.decode(2977)
        @JvmField val COVERAGE_METRICS = StringDecoder.decode(2978)
        @JvmField val ACTIVITY_COVERAGE_METRICS = StringDecoder.decode(2979)
        @JvmField val EMULATOR_PROTECTION = StringDecoder.decode(2980)
        @JvmField val DYNAMIC_OBFUSCATION = StringDecoder.decode(2981)
        @JvmField val VIRTUAL_PRIVATE_NETWORK = StringDecoder.decode(2982)
        @JvmField val RUNNING_AS_ROOT_DETECTION = StringDecoder.decode(2983)
        @JvmField val CLONED_APP_DETECTION = StringDecoder.decode(2984)
    }

    /**
     * Keyed by feature name; the defaults and the XML path only ever use companion names as keys,
     * while initFromConfiguration can add whatever keys the given configuration holds.
     */
    val individualConfigMap = HashMap<String, IndividualConfig>()

    /**
     * Only the two init methods reassign it; until one of them runs it holds the decoded default.
     */
    var mobileProtectApiKey: String = StringDecoder.decode(2986)
        private set

    init {
        // Default entries; only the coverage metrics are enabled from the start
        individualConfigMap.putAll(listOf(
            createEntry(CLIPBOARD),
            createEntry(CAMERA),
            createEntry(DATA_AT_REST_CHECK),
            createEntry(DEBUGGER_PROTECTION),
            createEntry(DEVICE_IDENTIFIERS),
            createEntry(DEVICE_LOCATION),
            createEntry(EXIF_LOCATION),
            createEntry(ROOT_DETECTION),
            createEntry(TAPJACKING_PROTECTION),
            createEntry(SCREENCAST_PROTECTION),
            createEntry(VERIFY_APPS),
            createEntry(PHOTO_ACCESS),
            createEntry(VIDEO_ACCESS),
            createEntry(DOWNLOAD_ACCESS),
            createEntry(CALENDAR_ACCESS),
            createEntry(CONTACTS),
            createEntry(WEBVIEWS),
            createEntry(TLS_PROVIDER_SECURITY),
            createEntry(TAMPER_DETECTION),
            createEntry(CHEATING_DETECTION),
            createEntry(HEALTH_ACCESS),
            createEntry(MICROPHONE_ACCESS),
            createEntry(COVERAGE_METRICS, true),
            createEntry(ACTIVITY_COVERAGE_METRICS, true),
            createEntry(EMULATOR_PROTECTION),
            createEntry(DYNAMIC_OBFUSCATION),
            createEntry(VIRTUAL_PRIVATE_NETWORK),
            createEntry(RUNNING_AS_ROOT_DETECTION),
            createEntry(CLONED_APP_DETECTION)
        ))
    }

    /**
     * The pair's key equals the config's own configName, so lookups by key and by configName stay
     * in step; features default to disabled.
     */
    private fun createEntry(configName: String, isEnabled: Boolean = false): Pair<String, IndividualConfig> {
        return configName to IndividualConfig(configName, isEnabled)
    }

    fun initFromConfiguration(mobileProtectConfiguration: MobileProtectConfiguration, trustkitXmlConfigResId: Int) {
        // Override the default map with the individual configs of the given configuration
        individualConfigMap.putAll(mobileProtectConfiguration.individualConfigMap)
        // Replaced unconditionally, and before the TrustKit step below, which reads this field.
        mobileProtectApiKey = mobileProtectConfiguration.authenticationToken

        // Once the Mobile Protect config is loaded, init the Trustkit config using the developer provided Network
        // Security Configuration, and the received Mobile Protect authentication token
        initNetworkSecurityConfigForTrustKit(trustkitXmlConfigResId)
    }

    @SuppressLint("DiscouragedApi")
    @Throws(IOException::class, XmlPullParserException::class)
    fun initFromXml(mobileProtectXmlConfigResId: Int, trustkitXmlConfigResId: Int) {
        // getXml returns a parser positioned at the document start; the loop below visits every
        // event until END_DOCUMENT.
        val parser = context.resources.getXml(mobileProtectXmlConfigResId)
        var eventType = parser.eventType
        // The feature block currently open; enable and exception tags are applied only while this
        // is non-null, so such tags outside any feature block are ignored.
        var currentIndividualConfig: IndividualConfig? = null

        // A live view of the map's keys; the puts below only reuse names already present, so the
        // set does not change while the loop runs.
        val individualConfigKeys = individualConfigMap.keys

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                val name = parser.name

                // The xml api key is either the API token itself, or a reference to a resource of the app
                if (name == StringDecoder.decode(2996)) {
                    mobileProtectApiKey = readApiKey(sanitise(parser.nextText()))
                } else if (individualConfigKeys.contains(name)) {
                    // A fresh object is built rather than the default entry edited, so on close it
                    // replaces the default instead of merging with it. For example, a coverage
                    // metric enabled by default keeps only what the XML and the single-argument
                    // constructor give it.
                    currentIndividualConfig = IndividualConfig(parser.name)
                } else if (name == StringDecoder.decode(2999)) {
                    if (currentIndividualConfig != null) {
                        // toBoolean yields true only for "true" in any letter case; any other
                        // text, including empty text, disables the feature.
                        currentIndividualConfig.isEnabled = sanitise(parser.nextText()).toBoolean()
                    }
                } else if (name == StringDecoder.decode(3000) || name == StringDecoder.decode(3001)) {
                    if (currentIndividualConfig != null) {
                        // The safe call skips the add when the config has no exception list.
                        currentIndividualConfig.exceptionList?.add(sanitise(parser.nextText()))
                    }
                }
            }

            // Store the finished config when its tag is closed
            if (eventType == XmlPullParser.END_TAG && individualConfigKeys.contains(parser.name)) {
                if (!currentIndividualConfig?.configName.isNullOrBlank()) {
                    if (currentIndividualConfig != null) {
                        // Stored under the name taken from the opening tag, so it overwrites that
                        // feature's default entry.
                        individualConfigMap.put(currentIndividualConfig.configName, currentIndividualConfig)
                    }
                    currentIndividualConfig = null
                }
            }

            eventType = parser.next()
        }

        // Once the Mobile Protect config is loaded, init the Trustkit config using the developer provided Network
        // Security Configuration, and the received Mobile Protect authentication token
        initNetworkSecurityConfigForTrustKit(trustkitXmlConfigResId)
    }

    private fun initNetworkSecurityConfigForTrustKit(trustkitXmlConfigResId: Int) {
        // -1 means no network security resource was supplied, in which case TrustKit is not
        // initialised here.
        if (trustkitXmlConfigResId != -1) {
            TrustKit.initializeWithNetworkSecurityConfiguration(
                context, mobileProtectApiKey, trustkitXmlConfigResId
            )
        }
    }

    /**
     * The xml api key is either the API token itself, or a reference to a resource of the app
     */
    @SuppressLint("DiscouragedApi")
    private fun readApiKey(xmlValue: String): String {
        // A value with the decoded prefix is split on the decoded separator, and element 1 is used
        // as a resource name; a value without the prefix is returned as the key itself.
        return if (xmlValue.startsWith(StringDecoder.decode(2987))) {
            val valuesRowId = xmlValue.split(StringDecoder.decode(2988))
            val xmlKeyId = valuesRowId[1]
            // getIdentifier returns 0 when no resource of the decoded type has that name in the
            // app package, and getString(0) then throws Resources.NotFoundException; a value with
            // no separator has no element 1, so the indexing above throws.
            context.getString(
                context.resources.getIdentifier(xmlKeyId, StringDecoder.decode(2989), context.packageName)
            )
        } else xmlValue
    }

    private fun sanitise(text: String): String {
        // Every match of the decoded pattern is replaced; this runs on all text read from the XML
        // before it is parsed or stored.
        return text.replace(Regex(StringDecoder.decode(2991)), StringDecoder.decode(2992))
    }
}
