/*
 * Implements the retry queue as one JSON file per id in a directory. save prepares the directory,
 * evicts, then writes through a temp file; list sweeps temp files and decodes the rest; delete
 * removes a file by id.
 */
package com.yy.myuko.shared.data.playback.local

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
 * 待补报的播放诊断的 JSON 文件队列实现。
 *
 * 每条待补报诊断落成一个 `<id>.json`，原子写（先写 `.tmp` 再重命名），读取时顺带清理残留的
 * `.tmp`。写入新成员前，超出上限的部分按 `pendingFiles()` 的排序从前往后删掉。
 * 损坏项会被丢弃并记日志。
 *
 * @param directory 队列落盘目录。
 * @param maxPending 最多保留多少条待补报；超出时排序靠前的先被丢弃。
 */
public class PlaybackDiagnosticPendingFileStore(
    private val directory: SystemPath,
    private val maxPending: Int = 50,
) : PlaybackDiagnosticPendingQueue {
    init {
        require(maxPending > 0) { "maxPending 必须大于 0" }
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val logger = logger("PlaybackDiagnosticPendingStore")

    /**
     * 写入新成员前先删掉多出来的文件，为新成员腾出一个空位。
     */
    private fun evictOverflow() {
        val files = pendingFiles()
        // Leaves room for one new file: with maxPending 50 and 52 files, excess is 52 - 49 = 3,
        // the first three by name are deleted, and the save brings the count back to 50.
        val excess = files.size - (maxPending - 1)
        if (excess > 0) files.take(excess).forEach { it.delete() }
    }

    /**
     * Files sort by name, that is by id text, so eviction follows id order rather than write time.
     */
    private fun pendingFiles(): List<SystemPath> = directory.list()
        .filter { it.name.endsWith(".json") }
        .sortedBy { it.name }
        .map(::SystemPath)

    override fun delete(id: String) {
        directory.resolve("$id.json").delete()
    }

    override fun list(): List<PendingPlaybackDiagnostic> {
        if (!directory.exists()) return emptyList()
        // 清理上次崩溃崩在半路的 .tmp。
        directory.list().filter { it.name.endsWith(".tmp") }.forEach { SystemPath(it).delete() }
        return pendingFiles().mapNotNull { path ->
            runCatching {
                json.decodeFromString(PendingPlaybackDiagnostic.serializer(), path.readText())
            }.getOrElse { error ->
                logger.w(error) { "待补报的播放诊断损坏，已丢弃 ${path.name}" }
                // Deleting the bad file keeps it from failing again on every later list call.
                path.delete()
                null
            }
        }
    }

    override fun save(pending: PendingPlaybackDiagnostic) {
        // The directory must exist before evictOverflow lists it and before the temp write.
        directory.createDirectories()
        evictOverflow()
        val target = directory.resolve("${pending.id}.json")
        // The temp name ends in .tmp, not .json, so pendingFiles skips a half-written file and
        // list sweeps it away.
        val temp = directory.resolve("${pending.id}.json.tmp")
        temp.writeText(json.encodeToString(PendingPlaybackDiagnostic.serializer(), pending))
        temp.moveTo(target)
    }

    public companion object
}
