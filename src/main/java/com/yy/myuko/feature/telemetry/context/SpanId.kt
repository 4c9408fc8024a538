package com.yy.myuko.feature.telemetry.context

@JvmInline
value class SpanId(val value: String) {
    init {
        require(value.length == 16 && value.all(::isHexDigit)) {
            "SpanId must be 16 hex characters"
        }
    }

    fun toShort(): String = value.take(8)

    override fun toString(): String = value

    companion object {
        /**
         * Creates a span id whose first four characters are derived from [tag],
         * followed by random hex characters.
         */
        fun withTag(tag: String): SpanId {
            // Tags shorter than four are padded with '0'; non-hex characters map into 'a'..'f' by
            // code modulo 6, e.g. 'z' (122 % 6 = 2) becomes 'c'.
            val prefix = tag.take(4).padEnd(4, '0').map { char ->
                when (char.lowercaseChar()) {
                    in '0'..'9', in 'a'..'f' -> char.lowercaseChar()
                    else -> ('a' + (char.code % 6))
                }
            }.joinToString("")
            // Four prefix characters plus 12 random ones give the required 16.
            return SpanId(prefix + randomHex(6))
        }
    }
}
