package com.yy.myuko.component.ktor.addressing

/**
 * What the foreground app last heard back from the core: status and time of the latest reply that
 * was not a dormant 503.
 */
object GarlenexAppForeground {
    @Volatile
    var lastReplyStatus: Int = 0
        private set

    @Volatile
    var lastReplyAtMs: Long = 0L
        private set

    fun observeReply(status: Int, body: String) {
        lastReplyStatus = status
        lastReplyAtMs = System.currentTimeMillis()
    }
}
