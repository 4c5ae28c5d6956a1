@file:JvmName("TelemetryServerSynchronizerKt")

package com.brisario.mobileprotect.network

import hooks.X

/**
 * The private property below is set once, when this file's class first initializes.
 */
private const val INVALID_STATUS_CODE = 0

// Initializes the obfuscated string table for this file class
private val stringTableInitialized =
    X.a(Class.forName("com.brisario.mobileprotect.network.TelemetryServerSynchronizerKt"), 96)
