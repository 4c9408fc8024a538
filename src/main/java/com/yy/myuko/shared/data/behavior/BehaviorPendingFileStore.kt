/*
 * Keeps behavior events that are waiting to be re-sent, one JSON file per segment, in a single
 * directory, as the file-backed BehaviorPendingQueue. save writes a temp file and then moves it to
 * the final name. list first deletes leftover temp files, then decodes every ".json" file in name
 * order, deleting any that fail to parse. delete removes a segment's file by its id.
 */
package com.yy.myuko.shared.data.behavior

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
 * 行为埋点待上报段的文件落盘。每个段一个 JSON 文件，文件名 `{segmentId}.json`。
 *
 * 写入规约：
 *  - **原子写入**：先写同目录 `{id}.json.tmp`，再 `moveTo` 到 `{id}.json`，并把
 *    moveTo 的失败视为写入失败（不兜底覆盖），杜绝外层看到"取消了却落下一份
 *    损坏/半截 json"。
 *  - **list() 自愈**：清理上次崩溃遗留的 `*.tmp`（写到一半的产物）；遇到
 *    解析失败的段文件丢弃并删除，保证 list() 返回的都是可解析且可重放的段。
 *  - `list()` 按文件名升序返回。
 */
class BehaviorPendingFileStore(
    private val directory: SystemPath,
) : BehaviorPendingQueue {
    /**
     * With ignoreUnknownKeys, files that carry extra fields still decode instead of being dropped
     * as corrupt.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
        }

    private val logger = logger("BehaviorPendingStore")

    override fun list(): List<BehaviorPendingSegment> {
        if (!directory.exists()) return emptyList()
        // 先自愈：清理上次崩溃遗留的原子写临时文件
        directory
            .list()
            .filter { it.name.endsWith(TEMP_SUFFIX) }
            .forEach { SystemPath(it).delete() }

        // The directory is listed again so the temp files deleted above are not seen. A name such
        // as "x.json.tmp" is already excluded because it ends in ".tmp", not ".json".
        return directory
            .list()
            .filter { it.name.endsWith(FILE_EXTENSION) }
            .sortedBy { it.name }
            // 转成 SystemPath 以使用统一的文件 API
            .map { SystemPath(it) }
            .mapNotNull { file ->
                runCatching {
                    json.decodeFromString(BehaviorPendingSegment.serializer(), file.readText())
                }.getOrElse { throwable ->
                    // 损坏的段无法重放，丢弃并删除，避免饿死其它完好段（logger.w 同步，无需协程作用域）。
                    logger.w(throwable) { "待上报的行为埋点段损坏，已丢弃 ${file.name}" }
                    // Deleting the file stops the same broken segment from failing and being
                    // logged on every later list() call.
                    file.delete()
                    null
                }
            }
    }

    override fun save(segment: BehaviorPendingSegment) {
        directory.createDirectories()
        // For example, segment id "abc" maps to "abc.json".
        val target = directory.resolve("${segment.id}$FILE_EXTENSION")
        // 原子写入：先写同目录临时文件，再 moveTo 到最终名，
        // 避免写到一半被取消时留下半截 json 污染 list()。
        val temp = directory.resolve("${segment.id}$FILE_EXTENSION$TEMP_SUFFIX")
        temp.writeText(json.encodeToString(BehaviorPendingSegment.serializer(), segment))
        // moveTo 失败直接抛出，由调用方处理。
        temp.moveTo(target)
    }

    override fun delete(id: String) {
        directory.resolve("$id$FILE_EXTENSION").delete()
    }

    private companion object {
        const val FILE_EXTENSION = ".json"
        const val TEMP_SUFFIX = ".tmp"
    }
}
