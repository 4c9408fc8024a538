package com.yy.myuko.shared.data.cache

import com.yy.myuko.core.platform.logger

/**
 * 快照种入的可观测出口：种入命中/未命中与耗时写到 kermit（tag `SnapshotSeed`），
 * [sink] 非空时同一行再交给它。
 *
 * 行格式：`event=seed_cache page=<page> hit=<bool> seedMs=<long>`。
 */
object SnapshotSeedTrace {
    private val log = logger("SnapshotSeed")

    /** 可选的镜像出口；null = 只走 kermit。 */
    @Volatile
    private var sink: ((message: String) -> Unit)? = null

    fun record(page: String, hit: Boolean, seedMs: Long) {
        // Built once, so kermit and the sink receive identical text.
        val line = "event=seed_cache page=$page hit=$hit seedMs=$seedMs"
        log.i { line }
        sink?.invoke(line)
    }
}
