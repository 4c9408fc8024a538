/*
 * Returns the first handler in list order whose detect accepts the probe, so earlier handlers take
 * priority.
 */
package com.yy.myuko.business.videodownload.protocol

import com.yy.myuko.component.ktor.SensitiveQueryParams

class ProtocolDetector(private val handlers: List<ProtocolHandler>) {
    suspend fun detect(probe: ContentProbe): ProtocolHandler {
        for (h in handlers) {
            if (h.detect(probe)) return h
        }
        // When no handler matches, this throws IllegalStateException with the probe URL masked.
        error(
            "No protocol handler matched for ${
                SensitiveQueryParams.mask(probe.url)
            }",
        )
    }
}
