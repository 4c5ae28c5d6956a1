/*
 * Holds a mutable user identifier that starts with a decoded default.
 */
package com.brisario.mobileprotect.frauddetection

import hooks.StringDecoder

data class UserData(
    var userIdentifier: String = StringDecoder.decode(80)
)
