/*
 * Enumerates the events that can trigger a client callback, each carrying the name string passed
 * along with it; the first five entries reuse names from MobileProtectConfig.
 */
package com.brisario.mobileprotect.model

import com.brisario.mobileprotect.MobileProtectConfig

enum class CallbackEvent(val eventName: String) {
    DEBUGGER_PROTECTION(MobileProtectConfig.DEBUGGER_PROTECTION),
    ROOT_DETECTED(MobileProtectConfig.ROOT_DETECTION),
    TAMPER_DETECTION(MobileProtectConfig.TAMPER_DETECTION),
    EMULATOR_PROTECTION(MobileProtectConfig.EMULATOR_PROTECTION),
    CLONED_APP_DETECTION(MobileProtectConfig.CLONED_APP_DETECTION),

    /**
     * The remaining entries take their names from string literals here instead of config
     * constants.
     */
    DEBUG_ENABLED_APK("DebugEnabledAPK"),
    RUNNING_AS_ROOT("RunningAsRoot"),
    UNLOCKED_BOOTLOADER_DETECTED("UnlockedBootloader"),
    USB_DEBUGGING_ON("UsbDebuggingOn"),
    SELINUX_DISABLED("SeLinuxDisabled"),
    DEVELOPER_OPTIONS_ON("DeveloperOptionsOn")
    ;
}
