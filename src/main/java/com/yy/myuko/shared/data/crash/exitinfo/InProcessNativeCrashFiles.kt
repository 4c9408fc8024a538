/*
 * Moves crash files through one directory. promotePending renames non-empty pending files to
 * ready-<mtime>[@<sub>].txt and keeps only the newest four ready files. drain then reads, parses
 * and deletes every ready file, oldest first. subProcessTag builds the @<sub> part that
 * subPendingName puts into the pending name, and it carries through the ready name into
 * InProcessNativeCrash.subProcess.
 */
package com.yy.myuko.shared.data.crash.exitinfo

import java.io.File

/**
 * 进程内 native 崩溃文件的晋升（`pending*` → `ready-*.txt`）与读取。
 */
internal object InProcessNativeCrashFiles {

    /**
     * 按修改时间读取 [directory] 下所有 `ready-<ts>[@<sub>].txt`，解析为 [InProcessNativeCrash]（填 [InProcessNativeCrash.subProcess]），
     * 并删除源文件，避免重复读取。解析失败的文件同样删除。
     */
    fun drain(directory: File): List<InProcessNativeCrash> {
        val ready = directory.listFiles { f ->
            f.name.startsWith("ready-") && f.name.endsWith(".txt")
        } ?: return emptyList()
        val out = mutableListOf<InProcessNativeCrash>()
        // Results come back oldest first. runCatching turns a read or parse exception into null
        // instead of stopping the loop.
        ready.sortedBy { it.lastModified() }.forEach { f ->
            val parsed = runCatching { InProcessNativeCrash.parse(f.readText()) }.getOrNull()
            // 文件名 ready-<ts>@<sub>.txt → 还原来源子进程后缀（"" = 主进程 → null）。
            val subProcess = f.name.removeSuffix(".txt").substringAfter('@', "").ifEmpty { null }
            // The file is deleted whether or not it parsed, so a malformed report is dropped and
            // not retried.
            f.delete()
            parsed?.let { out += it.copy(subProcess = subProcess) }
        }
        return out
    }

    /**
     * 把非空的 pending 文件 rename 为 `ready-<mtime>[@<sub>].txt`，供 [drain] 读取。
     *
     * [lastClean]=true → 晋升目录下 `pending.txt` 与所有 `pending@<sub>.txt`；false → 只晋升 [pendingName]。
     * 之后只保留最新的 4 份 `ready-*`。
     */
    fun promotePending(directory: File, pendingName: String, lastClean: Boolean) {
        val pendings = if (lastClean) {
            directory.listFiles { f ->
                f.name == "pending.txt" || (f.name.startsWith("pending@") && f.name.endsWith(".txt"))
            }?.toList().orEmpty()
        } else {
            listOf(File(directory, pendingName))
        }
        pendings.forEach { f ->
            if (f.isFile && f.length() != 0L) {
                val core = f.name.removeSuffix(".txt")
                val sub = core.substringAfter('@', "")
                val tag = if (sub.isNotEmpty()) "@$sub" else ""
                f.renameTo(File(directory, "ready-${f.lastModified()}$tag.txt"))
            }
        }
        // This trim matches any name starting with ready-, not only .txt files.
        directory.listFiles { f -> f.name.startsWith("ready-") }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(4)
            ?.forEach { it.delete() }
    }

    /**
     * 子进程 pending 文件名：`pending@<tag>.txt`（tag 见 [subProcessTag]）；无 tag 时为 `pending@pid<pid>.txt`。
     */
    fun subPendingName(processName: String, mainProcessName: String, pid: Int): String =
        "pending@${subProcessTag(processName, mainProcessName) ?: "pid$pid"}.txt"

    // 把 processName 映射为文件名安全的 tag：主进程或空名返回 null；去掉 `<main>:` 前缀，
    // 非法字符换成 '_'，最长 40 字符。
    internal fun subProcessTag(processName: String, mainProcessName: String): String? {
        // Example with main process app: app:push gives push, app:a b gives a_b, and app: alone
        // leaves an empty tag and so gives null.
        if (processName == mainProcessName || processName.isEmpty()) return null
        var tag = processName
        if (tag.startsWith("$mainProcessName:")) tag = tag.substring(mainProcessName.length + 1)
        tag = tag.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(40)
        return tag.ifEmpty { null }
    }
}
