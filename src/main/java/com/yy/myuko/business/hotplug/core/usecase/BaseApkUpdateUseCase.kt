/*
 * Prepares the full base package for a BaseApkUpdate action on the IO dispatcher. It derives a
 * cache path from the package version and reuses the file there when its md5 matches; otherwise it
 * downloads the package and waits for the terminal download event. On both paths it records a
 * DownloadComplete progress entry in HotplugStore, then returns the ready path. A failed download
 * raises DownloadFailed before anything is recorded.
 */
package com.yy.myuko.business.hotplug.core.usecase

import android.content.Context
import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.hotplug.core.awaitTerminal
import com.yy.myuko.business.hotplug.core.downloadToPath
import com.yy.myuko.business.hotplug.error.HotplugError
import com.yy.myuko.business.hotplug.event.DownloadEvent
import com.yy.myuko.business.hotplug.model.PatchAction
import com.yy.myuko.business.hotplug.model.PatchCheckRequest
import com.yy.myuko.business.hotplug.model.PatchReportEventType
import com.yy.myuko.business.hotplug.model.PatchUpdateResult
import com.yy.myuko.business.hotplug.store.HotplugStore
import com.yy.myuko.business.hotplug.util.getHotplugCacheDir
import com.yy.myuko.business.hotplug.util.verifyMd5
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path

/**
 * 整包更新：把下发的 base 包下载到热更缓存目录（`base_<version>.apk`），校验 md5 后返回
 * [PatchUpdateResult.BaseApkReady]；已下载且校验通过的包直接复用。
 */
class BaseApkUpdateUseCase(
    private val context: Context,
    private val store: HotplugStore,
) {
    private val logger = logger("Hotplug.BaseApkUpdate")

    suspend operator fun invoke(
        request: PatchCheckRequest,
        action: PatchAction.BaseApkUpdate,
    ): Either<HotplugError, PatchUpdateResult> = withContext(Dispatchers.IO) {
        either {
            val upgrade = action.upgradePackage
            // The file name depends only on the version, so version 3.2.0 gives base_3.2.0.apk,
            // and a later run for the same version looks at the same file.
            val apkPath = Path(context.getHotplugCacheDir().path, "base_${upgrade.version}.apk").toString()
            // A file that already passes the md5 check is reused as is; one that fails the check
            // is fetched again.
            if (!SystemPath(Path(apkPath)).verifyMd5(upgrade.fileMd5)) {
                logger.d { "开始下载整包：taskId=${action.taskId}, version=${upgrade.version}, deviceId=${request.deviceId}" }
                // Only a Failure event aborts, through raise. Every other terminal event is
                // treated as a finished download.
                when (val event = downloadToPath(upgrade.downloadUrl, apkPath, upgrade.fileMd5, upgrade.downloadMode, upgrade.fileSize).awaitTerminal()) {
                    is DownloadEvent.Failure -> raise(HotplugError.DownloadFailed("整包下载失败：${event.message}"))
                    else -> Unit
                }
            }
            // This runs on both the reuse and the fresh-download paths, always with the apk path
            // that is returned.
            store.recordPatchProgress(
                HotplugStore.Progress(
                    taskId = action.taskId,
                    eventType = PatchReportEventType.DownloadComplete,
                    timestampMs = currentTimeMillis(),
                    updatePackageId = upgrade.updatePackageId,
                    filePath = apkPath,
                ),
            )
            PatchUpdateResult.BaseApkReady(action.taskId, action.updateDesc, upgrade, apkPath)
        }
    }
}
