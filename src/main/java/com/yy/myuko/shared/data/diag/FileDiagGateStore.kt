/*
 * Keeps the daily gate state in one text file and reads it back. save builds the whole text in
 * memory, writes it to a temp file in the same directory, then moves that file onto gate.txt. load
 * parses the head line into day key and count, and each later line into a fingerprint-to-timestamp
 * map. A missing or unparsable head value, or any thrown error, gives null, while bad body lines
 * are only skipped.
 */
package com.yy.myuko.shared.data.diag

import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.createDirectories
import com.yy.myuko.core.io.exists
import com.yy.myuko.core.io.moveTo
import com.yy.myuko.core.io.readText
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.io.writeText
import kotlinx.io.files.Path

/**
 * [DiagGateStore] 文件实现：把 [DiagGateState] 串行化为文本单文件（首行
 * `dayKey dayCount`，其后每行 `lastMs TAB fingerprint`），write-then-rename（先写临时文件再移动替换）。
 * [load] 读取或解析失败时返回 null；[save] 的 I/O 错误向上抛出。
 *
 * @param dir 目录句柄；门态文件 `gate.txt` 落在其下。
 */
class FileDiagGateStore(private val dir: Path) : DiagGateStore {
    /**
     * The getter builds a new path on each access, so every call resolves against dir.
     */
    private val gateFile get() = SystemPath(dir.resolve("gate.txt"))

    override fun load(): DiagGateState? = try {
        if (!gateFile.exists()) {
            null
        } else {
            // Dropping blank lines removes the empty tail left by the final newline that save
            // writes.
            val lines = gateFile.readText().split('\n').filter { it.isNotBlank() }
            val head = lines.firstOrNull() ?: return null
            val parts = head.split(' ')
            val dayKey = parts.getOrNull(0)?.toLongOrNull()
                ?: return null
            val dayCount = parts.getOrNull(1)?.toIntOrNull()
                ?: return null
            // toMap keeps the last line for a repeated fingerprint, so "100\tfp" followed by
            // "200\tfp" loads as fp to 200.
            val map = lines.drop(1).mapNotNull { line ->
                // 首 TAB 之前为时间戳；其后（含其中的 TAB）整体为指纹
                val ts = line.substringBefore('\t').toLongOrNull()
                    ?: return@mapNotNull null
                // A line with no TAB gets an empty fingerprint and is dropped on the next line.
                val fp = line.substringAfter('\t', missingDelimiterValue = "")
                if (fp.isEmpty()) null else (fp to ts)
            }.toMap()
            DiagGateState(dayKey = dayKey, dayCount = dayCount, lastByFingerprint = map)
        }
    } catch (e: Throwable) {
        null
    }

    override fun save(state: DiagGateState) {
        // The directory is created first, because the temp file cannot be written into a directory
        // that does not exist yet.
        SystemPath(dir).createDirectories()
        val tmp = SystemPath(dir.resolve("gate.txt.tmp"))
        val sb = StringBuilder()
        sb.append(state.dayKey).append(' ').append(state.dayCount).append('\n')
        state.lastByFingerprint.forEach { (fp, ts) ->
            // 指纹中的 TAB / 换行替换为空格，免破坏行格式
            sb.append(ts).append('\t').append(fp.replace('\t', ' ').replace('\n', ' ')).append('\n')
        }
        tmp.writeText(sb.toString())
        tmp.moveTo(gateFile.path)
    }
}
