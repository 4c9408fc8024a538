package com.yy.myuko.business.hotplug.core

import com.yy.myuko.core.io.absolutePath
import com.yy.myuko.core.io.list
import kotlinx.io.files.Path

/**
 * The directory's own timestamp counts too; if listing fails only it is checked, and null means no
 * entry reported a time.
 */
internal fun newestModifiedMs(dir: Path, lastModifiedMs: (String) -> Long?): Long? =
    listOf(dir.absolutePath).plus(runCatching { dir.list().map { it.toString() } }.getOrDefault(emptyList<String>()))
        .mapNotNull(lastModifiedMs)
        .maxOrNull()

internal fun staleHotplugFiles(
    names: Collection<String>,
    latestHostVersionCode: Long?,
    keepPatchIds: Set<String>,
    isRecentPatch: (String) -> Boolean,
    archiveVersionCode: (String) -> Long?
): List<String> = names.filter { name ->
    when {
        name in GARLENEX_PROGRESS_FILE_NAMES -> true
        // Task files are stale unless they wrap a kept patch ID or are recent.
        name.startsWith(".task_") -> {
            val remain = name.removePrefix(".task_")
            // 未保留的 patch 任务文件及其他任务文件，只要不是最近的都算过期
            val kept = remain.startsWith("patch_") && remain.endsWith(".apk") &&
                remain.removePrefix("patch_").removeSuffix(".apk") in keepPatchIds
            !kept && !isRecentPatch(name)
        }
        name.startsWith("base_") && name.endsWith(".apk") -> {
            // With no known host version, base archives are never removed; otherwise one is stale
            // when its version code is at most the host's.
            val host = latestHostVersionCode
            host != null && archiveVersionCode(name)?.let { it <= host } == true
        }
        name.startsWith("patch_") && name.endsWith(".apk") -> {
            name.removePrefix("patch_").removeSuffix(".apk") !in keepPatchIds && !isRecentPatch(name)
        }
        else -> false
    }
}
