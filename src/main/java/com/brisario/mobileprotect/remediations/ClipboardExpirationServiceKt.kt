/*
 * Reports whether a primary clip exists, treating any error thrown by hasPrimaryClip as no clip.
 */
@file:JvmName("ClipboardExpirationServiceKt")
@file:JvmMultifileClass

package com.brisario.mobileprotect.remediations

import android.content.ClipboardManager
import android.content.Context

fun ClipboardManager.containsPrimaryClip(context: Context): Boolean =
    try {
        hasPrimaryClip()
    } catch (err: Throwable) {
        false
    }
