/*
 * Holds one captured request's URL, method and content type, and turns them into a three-entry
 * EventContext for event logging.
 */
package com.brisario.mobileprotect.coverage.network

import com.brisario.mobileprotect.model.EventContext
import hooks.StringDecoder

data class RequestData(
    val url: String,
    val method: String,
    var contentType: String = StringDecoder.decode(1977)
) {
    fun toEventContextMap(): EventContext {
        return EventContext(mapOf(
                StringDecoder.decode(1982) to this.url,
                StringDecoder.decode(1983) to this.method,
                StringDecoder.decode(1984) to this.contentType
            )
        )
    }
}
