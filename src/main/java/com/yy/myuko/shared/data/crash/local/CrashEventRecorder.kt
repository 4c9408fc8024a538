/*
 * Deduplicates crash-pipeline reports so that each key is saved at most once per UTC day, then
 * writes the report through CrashReportFileStore. recordDaily turns nowMs into a day number and
 * asks acquire to claim the key. acquire checks the in-memory map first, then a marker file
 * holding the day number, and writes the marker before returning true. Because the marker is
 * written before the save, a save that returns false still counts as that day's record.
 */
package com.yy.myuko.shared.data.crash.local

import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.crash.model.toFileData
import com.yy.myuko.shared.domain.crash.model.CrashReport

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.io.files.Path

/**
 * 崩溃管道事件落盘：同一个键每个 UTC 天至多写入一份报告。
 * 按天的标记文件让去重在进程间也生效；任何异常都在内部吞掉（best-effort）。
 */
object CrashEventRecorder {
    private val logger = logger("CrashEventRecorder")

    // 进程内已记录的键 → 天号，同一天内免去读磁盘标记。
    private val recordedDays = ConcurrentHashMap<String, Long>()

    /**
     * 按天占用键：本进程或磁盘标记已记录同一天则返回 false；
     * 否则写入标记文件并返回 true。
     */
    @Synchronized
    private fun acquire(
        flagDir: File,
        key: String,
        day: Long,
    ): Boolean {
        val known = recordedDays[key]
        if (known != null && known == day) return false
        val marker = File(flagDir, markerName(key))
        val onDisk =
            try {
                // A missing marker, an unreadable marker or non-numeric content gives null, which
                // is treated as not yet recorded.
                marker.readText().trim().toLong()
            } catch (_: Throwable) {
                null
            }
        if (onDisk != null && onDisk == day) {
            recordedDays[key] = day
            return false
        }
        flagDir.mkdirs()
        // The value overwrites the previous day's number, so one marker file per key is reused
        // across days.
        marker.writeText(day.toString())
        recordedDays[key] = day
        return true
    }

    private fun markerName(key: String): String {
        // 键可能含特殊字符：文件名只保留字母数字（至多 32 个），再附 FNV-1a 哈希防碰撞。
        var h = -0x340d631b7bdddcdbL
        for (c in key) {
            h = h xor c.code.toLong()
            h *= 0x100000001b3L
        }
        val safe = key.filter { it.isLetterOrDigit() }.take(32)
        // toULong prints the wrapped 64-bit hash as unsigned hex, so the name never contains a
        // minus sign; the key "a/b" becomes "ab_" followed by that hex.
        return "${safe}_${h.toULong().toString(16)}"
    }

    /**
     * 每个 [dailyKey] 每个 UTC 天至多落盘一份报告，写入 filesDir 下的 crash-reports 存储。
     * 返回是否已保存；已记录过或出错时返回 false。
     */
    fun recordDaily(
        filesDir: File,
        dailyKey: String,
        report: CrashReport,
        nowMs: Long,
    ): Boolean {
        try {
            // Integer division by milliseconds per day: nowMs = 172_800_005 gives day 2, which
            // lasts until nowMs reaches 259_200_000.
            val day = nowMs / 86_400_000L
            if (!acquire(File(filesDir, "crash-report-daily"), dailyKey, day)) return false
            val storeRoot = SystemPath(Path(File(filesDir, "crash-reports").absolutePath))
            return CrashReportFileStore(storeRoot).save(report.toFileData())
        } catch (t: Throwable) {
            logger.w { "崩溃管道事件落盘失败（忽略）: $t" }
            return false
        }
    }
}
