/*
 * Persists this process's in-memory breadcrumb list to a per-pid JSON file and reads such files
 * back by pid. install must run first: it prunes the directory and registers schedule as the
 * persister with CrashBreadcrumbs, so each later change calls schedule. schedule hands at most one
 * queued writeLatest to the single writer thread. writeLatest clears pending before taking the
 * snapshot, so a change that arrives during a write queues another run, and the file ends up
 * holding the latest list.
 */
package com.yy.myuko.shared.data.crash.local

import com.yy.myuko.core.platform.Breadcrumb
import com.yy.myuko.core.platform.CrashBreadcrumbs
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.crash.model.BreadcrumbData
import com.yy.myuko.shared.data.crash.model.toData

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 面包屑文件落盘：每次面包屑变更后，把最新快照写进一个以 pid 命名的 JSON 文件，
 * 供之后读取崩溃进程的面包屑。目录中只保留最近 6 份（按排序取前 6）。
 *
 * 写入在专用单线程执行器上异步进行；pending 标志把多次变更合并为一次写最新快照。
 * 写入先落临时文件，再 rename 到目标文件。
 */
class CrashBreadcrumbFiles(
    private val directory: File,
    private val pid: Int,
) {
    private val logger = logger("CrashBreadcrumbFiles")
    private val installed = AtomicBoolean(false)

    /** 待写标志：已有排队中的写入时不再重复 schedule。 */
    private val pending = AtomicBoolean(false)

    /** 专用单线程后台写入器，延迟创建。 */
    private val writer: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { Thread(it, "crash-breadcrumbs").apply { isDaemon = true } }
    }
    private fun fileOf(pid: Int) = File(directory, "$pid.json")

    /** 安排后台写最新快照；已有待写时直接返回。 */
    private fun schedule() {
        // Only the caller that flips pending from false to true submits a task. Concurrent callers
        // return at once and rely on the queued task reading the snapshot when it runs.
        if (pending.compareAndSet(false, true)) {
            try {
                writer.execute { writeLatest() }
            } catch (t: Throwable) {
                // If submission throws, for example because the executor rejects the task, pending
                // is reset so later changes can schedule again instead of staying blocked.
                pending.set(false)
            }
        }
    }

    private fun writeLatest() {
        pending.set(false) // 置 false 后，新的变更可再次 schedule
        try {
            val serializer = ListSerializer(BreadcrumbData.serializer())
            // 取此刻的快照；之后的变更由下一次 schedule 写入。
            val data = CrashBreadcrumbs.snapshot().map { crumb -> crumb.toData() }
            val text = json.encodeToString(serializer, data)
            val target = fileOf(pid)
            // The temp file sits in the same directory with a ".tmp" suffix, so the ".json" filter
            // in install never counts it.
            val tmp = File(directory, target.name + ".tmp")
            tmp.writeText(text)
            // rename 失败时先删除目标文件再重试。
            if (!tmp.renameTo(target)) {
                target.delete()
                tmp.renameTo(target)
            }
        } catch (t: Throwable) {
            // 落盘失败只记日志（best-effort）。
            logger.w { "面包屑落盘失败: $t" }
        }
    }

    /** 建目录、删除本 pid 旧文件、只保留最近 6 份、注册落盘钩子；只执行一次。 */
    fun install() {
        if (installed.compareAndSet(false, true)) {
            try {
                directory.mkdirs()
                fileOf(pid).delete() // 丢弃本 pid 旧文件
                // Files are sorted newest first by modification time and drop(6) skips the first
                // six, so with 8 files the two oldest are deleted.
                directory.listFiles { f -> f.name.endsWith(".json") }
                    ?.sortedByDescending { it.lastModified() }
                    ?.drop(6)
                    ?.forEach { it.delete() }
            } catch (t: Throwable) {
                logger.w { "面包屑目录整理失败: $t" }
            }
            CrashBreadcrumbs.setPersister(::schedule)
            // 安装时已有面包屑则立即写一次。
            if (CrashBreadcrumbs.snapshot().isNotEmpty()) schedule()
        }
    }

    /** 读指定 pid 的面包屑：无文件或读取/解析失败时返回 `null`。 */
    fun read(pid: Int): List<Breadcrumb>? {
        return try {
            val file = fileOf(pid)
            if (!file.isFile) return null
            // Decoding uses the shared Json with ignoreUnknownKeys, so extra keys in the file are
            // tolerated. Any read or parse error lands in the catch and yields null, the same as a
            // missing file.
            val items = json.decodeFromString(ListSerializer(BreadcrumbData.serializer()), file.readText())
            items.map { it.toDomain() }
        } catch (t: Throwable) {
            null
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
