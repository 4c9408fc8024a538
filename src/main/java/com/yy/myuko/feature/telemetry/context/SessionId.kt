/*
 * Wraps a 16-hex-character session id, which by default is random from eight bytes.
 */
package com.yy.myuko.feature.telemetry.context

@JvmInline
value class SessionId(val value: String = randomHex(8)) {
    init {
        require(value.length == 16 && value.all(::isHexDigit)) {
            "SessionId must be 16 hex characters"
        }
    }
}
