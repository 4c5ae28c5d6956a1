/*
 * Groups event-name fields for detections, checks, clipboard, sensitive API, location and cheat
 * tools, exposed to Java as static fields through @JvmField. Each field is declared null in Kotlin
 * source. The init block runs once, when the object is first accessed, and passes this class and a
 * count to X.a.
 */
package com.brisario.mobileprotect.model

import hooks.X

object EventList {
    // For detections
    @JvmField val DEBUGGING_ATTEMPT_BLOCKED: String? = null
    @JvmField val VPN_BLOCKED: String? = null
    @JvmField val SENSITIVE_API_BLOCKED: String? = null
    @JvmField val CHEATING_ATTEMPT_BLOCKED: String? = null
    @JvmField val ROOT_BLOCKED: String? = null
    @JvmField val EMULATOR_BLOCKED: String? = null
    @JvmField val APP_CLONER_BLOCKED: String? = null
    @JvmField val TAMPERING_ATTEMPT_BLOCKED: String? = null
    @JvmField val DEBUGGING_ATTEMPT_DETECTED: String? = null
    @JvmField val VPN_DETECTED: String? = null
    @JvmField val CHEATING_ATTEMPT_DETECTED: String? = null
    @JvmField val ROOT_DETECTED: String? = null
    @JvmField val EMULATOR_DETECTED: String? = null
    @JvmField val APP_CLONER_DETECTED: String? = null
    @JvmField val TAMPERING_ATTEMPT_DETECTED: String? = null

    // For checks
    @JvmField val DEBUG_ENABLED_APK: String? = null
    @JvmField val RUNNING_AS_ROOT: String? = null
    @JvmField val UNLOCKED_BOOTLOADER_DETECTED: String? = null
    @JvmField val USB_DEBUGGING_ON: String? = null
    @JvmField val SELINUX_DISABLED: String? = null
    @JvmField val DEVELOPER_OPTIONS_ON: String? = null

    /**
     * Names for clipboard, sensitive API, URL, location and user identifier events.
     */
    @JvmField val MOBILE_PROTECT_ADDED_CLIPBOARD_EXPIRATION: String? = null
    @JvmField val PASTE_WITHOUT_EXPIRATION: String? = null
    @JvmField val SENSITIVE_API_REQUESTED: String? = null
    @JvmField val URL_ACCESSED: String? = null
    @JvmField val LOCATION_REQUESTED: String? = null
    @JvmField val PRECISE_LOCATION_REQUESTED: String? = null
    @JvmField val PRECISE_LOCATION_DOWNGRADED: String? = null
    @JvmField val USER_IDENTIFIER_SET: String? = null

    /**
     * Names tied to individual cheating tools, kept apart from the generic cheating detection
     * names above.
     */
    @JvmField val HACKERBOT: String? = null
    @JvmField val GAME_GUARDIAN: String? = null
    @JvmField val LUCKY_PATCHER: String? = null
    @JvmField val XMOD_GAMES: String? = null
    @JvmField val FREEDOM_APK: String? = null
    @JvmField val WYFLAC: String? = null

    // Initializes the obfuscated string table for this class
    init {
        // This call sits after all the field initializers because Kotlin runs property
        // initializers and init blocks in declaration order. Anything X.a sets on these fields is
        // therefore not overwritten by the null assignments above. The argument 19 is passed as
        // given.
        X.a(EventList::class.java, 19)
    }
}
