package com.yy.myuko.component.ktor.addressing.rdic

/**
 * 调用记录出口：进程内唯一的 [listener]；无 listener 时 [record] 不构造记录。
 */
object RdicCallTrace {
    @Volatile
    var listener: ((RdicCallRecord) -> Unit)? = null

    /** Builds the record only when someone listens; a listener failure is dropped. */
    inline fun record(record: () -> RdicCallRecord) {
        val l = listener ?: return
        runCatching { l(record()) }
    }
}
