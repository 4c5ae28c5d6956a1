package com.brisario.mobileprotect.protection

/**
 * Receives every detection message that the native library reports to DynamicObfuscation.
 */
interface NativeCallback {
    fun onNativeMessage(eventValue: Int, message: String)
}
