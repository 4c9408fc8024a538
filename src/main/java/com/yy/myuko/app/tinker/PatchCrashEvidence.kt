/*
 * Reports whether the main process left crash files on disk at or after a given time, checking
 * native-crash markers first and then queued JSON crash reports. The JSON is not parsed: fields
 * are pulled with regular expressions from at most the first 64K characters of each file, and any
 * exception during the whole scan yields false.
 */
package com.yy.myuko.app.tinker

import java.io.File
import java.io.Reader

/**
 * 判断主进程自 sinceMillis 起是否有 crash 落盘制品：
 * - native-crash 目录：`pending.txt`（按 mtime）与 `ready-<ts>.txt`（按文件名时刻）；
 * - crash-reports 目录：入队的 JSON 事件，按 eventType / processName / occurredAt 判定。
 * 扫描异常时返回 false。
 */
object PatchCrashEvidence {
    private val readyMain = Regex("""^ready-(\d+)\.txt$""")
    private val eventTypeField = Regex(""""eventType"\s*:\s*"([^"]*)"""")
    private val processNameField = Regex(""""processName"\s*:\s*"([^"]*)"""")
    private val occurredAtField = Regex(""""occurredAt"\s*:\s*(-?\d+)""")
    private val crashTypes = setOf("java_crash", "native_crash")
    private const val MAX_READ_CHARS = 64 * 1024

    /** 只读前 [MAX_READ_CHARS] 个字符。 */
    private fun readHead(reader: Reader): String {
        val buffer = CharArray(MAX_READ_CHARS)
        var read = 0
        // Loops because a single read may return fewer characters than requested, and stops at end
        // of stream or when the buffer is full.
        while (read < buffer.size) {
            val n = reader.read(buffer, read, buffer.size - read)
            if (n < 0) break
            read += n
        }
        return String(buffer, 0, read)
    }

    fun hasMainProcessCrashSince(filesDir: File, packageName: String, sinceMillis: Long): Boolean = runCatching {
        hasNativeCrashSince(File(filesDir, "native-crash"), sinceMillis) ||
            hasQueuedCrashSince(File(filesDir, "crash-reports"), packageName, sinceMillis)
    }.getOrDefault(false)

    /** 非空的 `pending.txt` 取 mtime，`ready-<ts>.txt` 取文件名中的时刻，与 [sinceMillis] 比较。 */
    internal fun hasNativeCrashSince(directory: File, sinceMillis: Long): Boolean {
        val children = directory.listFiles() ?: return false
        return children.any { child ->
            if (!child.isFile || child.length() == 0L) return@any false
            val ts = when {
                child.name == "pending.txt" -> child.lastModified()
                else -> readyMain.matchEntire(child.name)?.groupValues?.get(1)?.toLongOrNull() ?: return@any false
            }
            // The boundary is inclusive, so ready-5000.txt counts when sinceMillis is 5000.
            ts >= sinceMillis
        }
    }

    /** 缺 eventType / processName 字段时不据此排除；仅 occurredAt 不早于 [sinceMillis] 时算命中。 */
    internal fun hasQueuedCrashSince(directory: File, packageName: String, sinceMillis: Long): Boolean {
        // A missing or unlistable directory gives null and therefore false.
        for (child in directory.listFiles { file -> file.isFile && file.name.endsWith(".json") } ?: return false) {
            val head = runCatching {
                child.bufferedReader().use(::readHead)
            }.getOrNull() ?: continue
            // Each regex takes the first match anywhere in the head, not a specific JSON path.
            val eventType = eventTypeField.find(head)?.groupValues?.get(1)
            if (eventType != null && eventType !in crashTypes) continue
            if (processNameField.find(head)?.groupValues?.get(1)?.let { it != packageName } == true) continue
            val occurredAt = occurredAtField.find(head)?.groupValues?.get(1)?.toLongOrNull()
            // A report without a parseable occurredAt never counts.
            if (occurredAt != null && occurredAt >= sinceMillis) return true
        }
        return false
    }
}
