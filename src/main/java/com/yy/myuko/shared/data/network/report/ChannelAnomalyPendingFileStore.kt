/*
 * Keeps pending channel anomaly events as one JSON file per event id in a single directory. save
 * writes to a .tmp file and then moves it over the final name. list deletes leftover .tmp files
 * and decodes the rest in file-name order. delete removes one event by id. The only shared state
 * is the directory contents.
 */
package com.yy.myuko.shared.data.network.report

import co.touchlab.kermit.Logger
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.createDirectories
import com.yy.myuko.core.io.delete
import com.yy.myuko.core.io.exists
import com.yy.myuko.core.io.list
import com.yy.myuko.core.io.moveTo
import com.yy.myuko.core.io.name
import com.yy.myuko.core.io.readText
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.io.writeText
import com.yy.myuko.core.platform.logger
import kotlinx.serialization.json.Json

/**
 * 基于目录的 [ChannelAnomalyPendingQueue] 默认实现。一条事件一个 JSON 文件，落在补上报目录。内容上限 [maxPending] 条
 * （默认 50），超出淘汰最旧。原子写（.tmp -> move）；读取时损坏的文件记日志后删除。
 */
internal class ChannelAnomalyPendingFileStore(
    private val directory: SystemPath,
    private val maxPending: Int = 50,
) : ChannelAnomalyPendingQueue {
    /**
     * ignoreUnknownKeys lets files that carry extra fields still decode instead of being treated
     * as corrupt and deleted.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val logger: Logger = logger("ChannelAnomalyPendingStore")

    init {
        // With maxPending = 1, evictOverflow computes excess = size - 0 and deletes every existing
        // file before a new one is written.
        require(maxPending > 0) { "maxPending 必须大于 0" }
    }

    override fun save(event: ChannelAnomalyEvent) {
        directory.createDirectories()
        val target = directory.resolve("${event.id}.json")
        // Eviction runs only for a new id, since overwriting an existing id leaves the count
        // unchanged. Example: maxPending 50 with 50 files gives excess = 50 - 49 = 1, so the
        // first-sorted file goes and the new one makes 50.
        if (!target.exists()) evictOverflow()
        val tmp = directory.resolve("${event.id}.json.tmp")
        // A crash between writing and moving leaves only a .json.tmp file, which pendingFiles
        // ignores and list() removes.
        tmp.writeText(json.encodeToString(ChannelAnomalyEvent.serializer(), event))
        tmp moveTo target
    }

    private fun evictOverflow() {
        val files = pendingFiles()
        val excess = files.size - (maxPending - 1)
        if (excess > 0) files.take(excess).forEach { it.delete() }
    }

    /** 按文件名升序，最旧在前。 */
    private fun pendingFiles(): List<SystemPath> {
        return directory.list()
            .filter { it.name.endsWith(".json") }
            .sortedBy { it.name }
            .map { SystemPath(it) }
    }

    override fun list(): List<ChannelAnomalyEvent> {
        // A missing directory means nothing was saved yet, so list() returns early without
        // creating it.
        if (!directory.exists()) return emptyList()
        // 清理写入中断留下的半成品 .tmp 文件。
        directory.list().filter { it.name.endsWith(".tmp") }.forEach { SystemPath(it).delete() }
        return pendingFiles().mapNotNull { file ->
            runCatching {
                json.decodeFromString(ChannelAnomalyEvent.serializer(), file.readText())
            }.onFailure { throwable ->
                logger.w(throwable) { "待上报的通道异常事件损坏，已丢弃 ${file.name}" }
                // The corrupt file is removed so later calls do not decode it and log it again.
                file.delete()
            }.getOrNull()
        }
    }

    override fun delete(id: String) {
        directory.resolve("$id.json").delete()
    }

    companion object
}
