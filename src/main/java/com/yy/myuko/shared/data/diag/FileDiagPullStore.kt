/*
 * Records finished tickets in a file with one ticket per line, keeping at most the newest
 * maxEntries. isDone and markDone both re-read the whole file while holding the per-instance lock.
 * markDone then rewrites the full file in place.
 */
package com.yy.myuko.shared.data.diag

import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.createDirectories
import com.yy.myuko.core.io.exists
import com.yy.myuko.core.io.readText
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.io.writeText
import kotlinx.io.files.Path

/**
 * [DiagPullStore] 文件实现：在目录下维护一个有界 ticket 集（`pull_done.txt`），一行一个。
 * 每次整文件重写保持有界（不做 write-then-rename）；读取失败按空集处理。
 *
 * @param dir 目录句柄。
 * @param maxEntries 有界条目数上限；超出时丢弃最旧（保持行写入顺序）。
 */
class FileDiagPullStore(
    private val dir: Path,
    private val maxEntries: Int = 64,
) : DiagPullStore {
    private val lock = Any()
    private val file get() = SystemPath(dir.resolve("pull_done.txt"))

    /**
     * lines() also splits on CRLF endings, and a failed read counts as an empty set.
     */
    private fun read(): List<String> = try {
        if (file.exists()) file.readText().lines().filter { it.isNotBlank() } else emptyList()
    } catch (e: Throwable) {
        emptyList()
    }

    override fun isDone(ticket: String): Boolean = synchronized(lock) { read().contains(ticket) }

    override fun markDone(ticket: String) {
        synchronized(lock) {
            // distinct keeps the first occurrence, so marking a stored ticket again does not move
            // it. With 64 lines stored and maxEntries 64, a new ticket pushes out the oldest line.
            val all = (read() + ticket).distinct().takeLast(maxEntries)
            SystemPath(dir).createDirectories()
            file.writeText(all.joinToString("\n"))
        }
    }
}
