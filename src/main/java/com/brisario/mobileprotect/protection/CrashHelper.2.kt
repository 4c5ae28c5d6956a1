package com.brisario.mobileprotect.protection

import kotlinx.coroutines.sync.Mutex

/**
 * No-op suspend callback that ignores its argument.
 */
val EMPTY_SUSPENDABLE_CALLBACK: suspend (String) -> Unit = { }
val m = Mutex()
