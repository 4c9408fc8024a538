package com.yy.myuko.feature.telemetry.context

/** W3C trace id: 32 hex characters. */
@JvmInline
value class TraceId(val value: String = randomHex(16)) {
    init {
        require(value.length == 32 && value.all(::isHexDigit)) {
            "TraceId must be 32 hex characters"
        }
    }

    fun toShort(): String = value.take(8)

    override fun toString(): String = value
}

/** Id of one reported event: 32 hex characters. */
@JvmInline
value class EventId(val value: String = randomHex(16)) {
    init {
        require(value.length == 32 && value.all(::isHexDigit)) {
            "EventId must be 32 hex characters"
        }
    }

    fun toShort(): String = value.take(8)

    override fun toString(): String = value
}

/** Id a request carries in X-Request-Id: 32 hex characters; it names the event it causes. */
@JvmInline
value class RequestId(val value: String = randomHex(16)) {
    init {
        require(value.length == 32 && value.all(::isHexDigit)) {
            "RequestId must be 32 hex characters"
        }
    }

    fun toEventId(): EventId = EventId(value.lowercase())

    override fun toString(): String = value

    companion object {
        /** The id [text] holds, or null when it is not 32 hex characters. */
        fun parse(text: String): RequestId? =
            text.takeIf { it.length == 32 && it.all(::isHexDigit) }?.let(::RequestId)
    }
}
