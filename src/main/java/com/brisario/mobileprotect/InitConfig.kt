/*
 * Carries init options; -1 marks an unset resource id, and a non-null configuration object takes
 * precedence over the XML id.
 */
package com.brisario.mobileprotect

data class InitConfig(
    var mobileProtectXmlConfigResId: Int = -1,
    var trustkitXmlConfigResId: Int = -1,

    var mobileProtectConfiguration: MobileProtectConfiguration? = null,

    var invokeProtectionCallbackOnMainThread: Boolean = true
)
