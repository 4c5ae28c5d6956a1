/*
 * Base for protection objects: each subclass names its config key, and config and shouldBlock look
 * that key up in the global config on every access, giving false when the config or entry is
 * missing.
 */
package com.brisario.mobileprotect.protection

import com.brisario.mobileprotect.IndividualConfig
import com.brisario.mobileprotect.MobileProtect

abstract class ProtectionItem {
    abstract val protectionItem: String
    val config: IndividualConfig? get() = MobileProtect._config?.individualConfigMap?.get(protectionItem)
    val shouldBlock: Boolean get() = config?.isEnabled == true
}
