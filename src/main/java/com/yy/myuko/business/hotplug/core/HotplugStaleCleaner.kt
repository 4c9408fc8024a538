/*
 * Deletes outdated entries from the hotplug cache directory while holding HotplugRunMutex. `run`
 * lists the entry names and builds a keep set from the stored progress's updatePackageId plus
 * `mandatoryKeep`. It also builds a 24-hour recency predicate, then hands the names to
 * `staleHotplugFiles`, which classifies them by prefix. Each deletion is attempted separately; a
 * failure is logged and that name is left out of the result. Any other exception except
 * cancellation makes the run return an empty list. The directory, clock, version lookups and mtime
 * reader are injected as lambdas with Context-based defaults.
 */
package com.yy.myuko.business.hotplug.core

import android.content.Context

import com.yy.myuko.business.hotplug.store.HotplugStore
import com.yy.myuko.business.hotplug.util.HotplugRunMutex
import com.yy.myuko.business.hotplug.util.apkArchiveVersionCode
import com.yy.myuko.business.hotplug.util.getHotplugCacheDir
import com.yy.myuko.business.hotplug.util.installedVersionCode
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.absolutePath
import com.yy.myuko.core.io.delete
import com.yy.myuko.core.io.deleteRecursively
import com.yy.myuko.core.io.exists
import com.yy.myuko.core.io.list
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.platform.logger

import java.io.File
import java.util.concurrent.CancellationException

/**
 * hotplug_stale_clean：热更缓存目录清理。
 *
 * 删除缓存目录下由 [staleHotplugFiles] 依据已安装版本号、保留集合、最近修改时间与归档版本号判定为失效的文件；
 * 当前补丁包与 [mandatoryKeep] 返回的键必留，24h 内修改过的文件不删。
 * 并发：在 [HotplugRunMutex] 临界区内执行；一切异常降级为"本轮跳过"。
 */
internal class HotplugStaleCleaner(
    private val context: Context,
    private val store: HotplugStore,
    private val runMutex: HotplugRunMutex,
    private val dir: () -> SystemPath = { context.getHotplugCacheDir() },
    private val installedVersionCode: () -> Long? = { context.installedVersionCode() },
    private val archiveVersionCode: (apkPath: String) -> Long? = { context.apkArchiveVersionCode(it) },
    // 返回必须保留的键；默认无。
    private val mandatoryKeep: () -> Set<String> = { emptySet() },
    /** 最近修改时间（毫秒）；`.task_<taskId>/` 目录按成员文件最新 mtime 聚合。
     *  不可读返回 null → 不豁免。 */
    private val lastModifiedMs: (resolvedPath: String) -> Long? = { File(it).lastModified().takeIf { ms -> ms > 0L } },
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val logger = logger("Hotplug.StaleClean")

    /** @return 本轮实际删除的文件名列表 */
    suspend fun run(): List<String> = runMutex.withLock {
        try {
            val cacheDir = dir()
            // A missing cache directory means nothing to scan, so nothing is deleted.
            if (!cacheDir.exists()) return@withLock emptyList()
            // Only bare names go to the classifier; full paths are rebuilt with `resolve` whenever
            // a file is read or deleted.
            val fileNames = cacheDir.list().map { it.name }
            val installedVc = installedVersionCode()
            val progress = store.getPatchProgress()
            // 当前补丁包与 mandatoryKeep 返回的键必留
            val keepPatchFiles = setOfNotNull(progress?.updatePackageId) + mandatoryKeep()
            val nowMs = now()
            // `.task_` entries use the newest mtime of the directory and its children, and other
            // entries use their own mtime; an unreadable time counts as not recent. Example: now
            // 100,000,000 and mtime 20,000,000 differ by 80,000,000, which is below 86,400,000, so
            // the entry is recent.
            val recentResolved = { fileName: String ->
                val resolvedPath = cacheDir.resolve(fileName)
                val lastModified = if (fileName.startsWith(".task_")) {
                    newestModifiedMs(resolvedPath, lastModifiedMs)
                } else {
                    lastModifiedMs(resolvedPath.absolutePath)
                }
                // 24h 内修改过的文件视为最近文件
                lastModified != null && nowMs - lastModified < 86_400_000L
            }
            val deletions = staleHotplugFiles(
                fileNames,
                installedVc,
                keepPatchFiles,
                recentResolved,
                { fileName: String -> archiveVersionCode(cacheDir.resolve(fileName).absolutePath) },
            )
            // A name counts as deleted when the delete call returns without throwing; a throwing
            // delete is logged and mapped to null, so it is dropped.
            val deleted = deletions.mapNotNull { fileName ->
                runCatching {
                    val resolvedPath = cacheDir.resolve(fileName)
                    // `.task_` 目录递归删除，其余单文件删除
                    if (fileName.startsWith(".task_")) resolvedPath.deleteRecursively()
                    else resolvedPath.delete()
                }.onFailure {
                    logger.w { "hotplug_stale_clean 删除失败 $fileName：${it.message}" }
                }.map { fileName }.getOrNull()
            }
            logger.i {
                "hotplug_stale_clean installedVc=$installedVc keepPatch=${keepPatchFiles}" +
                    " files=${fileNames.size} deleted=${deleted.size} $deleted"
            }
            deleted
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // 清扫失败不影响热更：降级为本轮跳过
            logger.w { "hotplug_stale_clean 失败（不影响热更）：${t.message}" }
            emptyList()
        }
    }
}

/**
 * Gathers the directory's own path plus the string form of each child; if listing throws, only the
 * directory itself is checked. Unreadable entries are dropped, and the result is null when none
 * can be read.
 */
internal fun newestModifiedMs(dir: SystemPath, lastModifiedMs: (String) -> Long?): Long? =
    listOf(dir.absolutePath).plus(runCatching { dir.list().map { it.toString() } }.getOrDefault(emptyList<String>()))
        .mapNotNull(lastModifiedMs)
        .maxOrNull()

/**
 * Returns the names to delete in input order; the first matching branch decides each name, and
 * names matching no branch are kept.
 */
internal fun staleHotplugFiles(
    names: Collection<String>,
    latestHostVersionCode: Long?,
    keepPatchIds: Set<String>,
    isRecentPatch: (String) -> Boolean,
    archiveVersionCode: (String) -> Long?
): List<String> = names.filter { name ->
    when {
        // Names in this set are always stale, with no recency or keep check.
        name in GARLENEX_PROGRESS_FILE_NAMES -> true
        // Checked before the `patch_` branch, so ".task_patch_x.apk" is handled here. Example:
        // ".task_patch_abc.apk" is kept when "abc" is in keepPatchIds; otherwise, like
        // ".task_other", it survives only if recent.
        name.startsWith(".task_") -> {
            val remain = name.removePrefix(".task_")
            // 未保留的 patch 任务文件及其他任务文件，只要不是最近的都算过期
            val kept = remain.startsWith("patch_") && remain.endsWith(".apk") &&
                remain.removePrefix("patch_").removeSuffix(".apk") in keepPatchIds
            !kept && !isRecentPatch(name)
        }
        // A base archive is stale only when the installed version code is known and the archive's
        // code is at or below it; an unreadable archive is kept, and recency is not consulted.
        // Example: archive 120 with installed 120 is deleted, while archive 121 is kept.
        name.startsWith("base_") && name.endsWith(".apk") -> {
            val host = latestHostVersionCode
            host != null && archiveVersionCode(name)?.let { it <= host } == true
        }
        name.startsWith("patch_") && name.endsWith(".apk") -> {
            // "patch_<id>.apk" is deleted unless `<id>` is in the keep set or the file was
            // modified within the last 24 hours.
            name.removePrefix("patch_").removeSuffix(".apk") !in keepPatchIds && !isRecentPatch(name)
        }
        else -> false
    }
}
