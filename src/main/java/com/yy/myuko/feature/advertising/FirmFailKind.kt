package com.yy.myuko.feature.advertising

/** How a firm's load failed, for the firm breaker; [wire] is its name in logs and debug specs. */
enum class FirmFailKind(val wire: String) {
    INIT("init"),
    TIMEOUT("timeout"),
    REQ("req"),
    HANG("hang"),
    ;

    companion object {
        /** The kind named [wire] (trimmed, any case); null for any other text. */
        fun fromWire(wire: String): FirmFailKind? {
            val name = wire.trim().lowercase()
            return entries.firstOrNull { it.wire == name }
        }
    }
}
