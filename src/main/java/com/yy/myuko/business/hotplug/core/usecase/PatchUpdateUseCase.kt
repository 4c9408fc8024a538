/*
 * Runs one patch update from start to finish: download or reuse the patch file, verify it, apply
 * it, and report the result. It first checks the stored progress for the task. If the download
 * already completed and the file's MD5 still matches, the file is applied straight away. Otherwise
 * the patch is downloaded to a fixed per-package path under the app's files directory and then
 * applied. Each stage reports its outcome through HotplugReportUseCase before moving on or
 * failing. Failures stop the flow early as HotplugError values through Arrow's either/raise, and
 * every bind passes a Left straight up to the caller.
 */
package com.yy.myuko.business.hotplug.core.usecase

import android.content.Context
import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.hotplug.core.awaitTerminal
import com.yy.myuko.business.hotplug.core.downloadToPath
import com.yy.myuko.business.hotplug.error.ErrorCode
import com.yy.myuko.business.hotplug.error.HotplugError
import com.yy.myuko.business.hotplug.error.HotplugPatchError
import com.yy.myuko.business.hotplug.error.toPatchApplyFailed
import com.yy.myuko.business.hotplug.event.DownloadEvent
import com.yy.myuko.business.hotplug.model.PatchAction
import com.yy.myuko.business.hotplug.model.PatchCheckRequest
import com.yy.myuko.business.hotplug.model.PatchReportEventType
import com.yy.myuko.business.hotplug.model.PatchUpdateResult
import com.yy.myuko.business.hotplug.model.UpdatePackage
import com.yy.myuko.business.hotplug.store.HotplugStore
import com.yy.myuko.business.hotplug.util.fileExists
import com.yy.myuko.business.hotplug.util.verifyMd5
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.delete
import com.yy.myuko.core.platform.logger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path

/**
 * 补丁更新编排：下载 → 校验 → Android 补丁应用 → 上报。
 *
 * 失败语义复用 [HotplugError]：
 * - 下载失败返回 DownloadFailed，补丁文件校验失败返回 PatchFileCheckFailed
 * - 补丁应用失败返回 PatchApplyFailed
 *
 * IO 行为：
 * - [invoke] 内部使用 Dispatchers.IO 执行阻塞 IO（下载、文件操作）
 */
class PatchUpdateUseCase(
    private val context: Context,
    private val store: HotplugStore,
    private val hotplugReportUseCase: HotplugReportUseCase,
    private val applyPatchUseCase: ApplyPatchUseCase,
) {
    /**
     * Tags every log line from this use case so the patch update flow can be filtered in logs.
     */
    private val logger = logger("Hotplug.PatchUpdate")

    /**
     * The whole flow, including the MD5 hashing and file deletion done inline here, runs on
     * Dispatchers.IO. The Right value comes either from the cache path or from applying a freshly
     * downloaded file.
     */
    suspend operator fun invoke(
        request: PatchCheckRequest,
        update: PatchAction.PatchUpdate,
    ): Either<HotplugError, PatchUpdateResult> = withContext(Dispatchers.IO) { either {
        val patch = update.patchPackage
        // A given updatePackageId always maps to the same file,
        // filesDir/patches/<updatePackageId>, so a later run looks for the download at the same
        // path.
        val savePath = Path(context.filesDir.absolutePath, "patches", patch.updatePackageId).toString()

        // Step 1: 检查缓存状态，命中则直接跳过下载
        val resumed = tryResumeFromCache(request, update, patch, savePath).bind()
        // A non-null result means the cached file was already applied and reported. If applying
        // the cached file fails, bind above has already raised, and the patch is not downloaded
        // again.
        if (resumed != null) {
            logger.d {
                "补丁缓存命中，跳过下载：patchPackage=$patch, filePath=$savePath"
            }
            return@either resumed
        }

        // Step 2: 下载补丁文件并校验 MD5
        downloadPatch(request, update, patch, savePath).bind()

        // Step 3: 应用补丁
        return@either applyAndReport(request, update, patch, savePath).bind()
    } }

    /**
     * 尝试从缓存状态恢复，命中时执行完整的应用 + 上报流程并返回结果；
     * 未命中（或缓存文件缺失、MD5 不一致并已清理）时返回 null，交由主流程继续下载。
     */
    private suspend fun tryResumeFromCache(
        request: PatchCheckRequest,
        update: PatchAction.PatchUpdate,
        patchPackage: UpdatePackage,
        savePath: String,
    ): Either<HotplugError, PatchUpdateResult?> = either {
            // Progress is looked up by taskId, not by package id. A missing state, or any event
            // type other than DownloadComplete, counts as a cache miss.
            val patchState = store.getPatchProgressForTaskId(update.taskId)
            if (patchState?.eventType != PatchReportEventType.DownloadComplete) return@either null

            // The path recorded in the stored state wins. The computed save path is only the
            // fallback when the state has no path.
            val filePath = patchState.filePath ?: savePath
            if (!fileExists(filePath)) {
                logger.d {
                    "补丁缓存状态为 DownloadComplete 但文件不存在，将重新下载：patchPackage=$patchPackage, filePath=$filePath"
                }
                return@either null
            }

            val systemFile = SystemPath(Path(filePath))
            // This check only decides between applying and discarding the file. applyAndReport
            // checks the MD5 again on its own.
            if (systemFile.verifyMd5(patchPackage.fileMd5)) {
                logger.d {
                    "补丁下载已完成，准备直接应用：eventType=${patchState.eventType}, patchPackage=$patchPackage, filePath=$filePath"
                }
                return@either applyAndReport(request, update, patchPackage, filePath).bind()
            } else {
                logger.w {
                    "补丁缓存文件 MD5 与下发不一致，清理后将重新下载：patchPackage=$patchPackage, filePath=$filePath"
                }
                // The mismatched file is removed before returning null, so the caller's download
                // does not find stale content at that path.
                systemFile.delete()
                return@either null
            }
        }

    private suspend fun downloadPatch(
        request: PatchCheckRequest,
        update: PatchAction.PatchUpdate,
        patchPackage: UpdatePackage,
        savePath: String,
    ): Either<HotplugError, Unit> = either {
            logger.d {
                "开始下载补丁：updatePackageId=${patchPackage.updatePackageId}, savePath=$savePath"
            }

            // Suspends until the download emits a terminal event. The expected MD5 and size are
            // passed along so the downloader can use them.
            val event = downloadToPath(
                patchPackage.downloadUrl,
                savePath,
                patchPackage.fileMd5,
                patchPackage.downloadMode,
                patchPackage.fileSize,
            ).awaitTerminal()

            when (event) {
                is DownloadEvent.Success -> {
                    // A successful download is reported as DownloadComplete with the save path.
                    // Nothing is raised here, so invoke goes on to apply the patch.
                    reportPatch(request, update, PatchReportEventType.DownloadComplete, savePath = savePath)
                }

                is DownloadEvent.Failure -> {
                    val failMessage =
                        "补丁下载失败：savePath=$savePath, errorCode=${event.errorCode}, message=${event.message}, patchId=${patchPackage.updatePackageId}"
                    // The failure is reported before raising, so the report goes out even though
                    // the flow stops here.
                    reportPatch(
                        request = request,
                        update = update,
                        type = PatchReportEventType.DownloadFail,
                        code = event.errorCode,
                        message = event.message,
                        savePath = savePath,
                    )
                    raise(HotplugError.DownloadFailed(failMessage))
                }

                else -> error("downloadToPath 终态事件类型异常：${event::class.simpleName}")
            }
    }

    /**
     * 安装补丁并上报结果，返回 [PatchUpdateResult.PatchApplied] 或错误。
     */
    private suspend fun applyAndReport(
        request: PatchCheckRequest,
        update: PatchAction.PatchUpdate,
        patchPackage: UpdatePackage,
        filePath: String,
    ): Either<HotplugError, PatchUpdateResult> = either {
            logger.d {
                "开始触发补丁应用：updatePackageId=${patchPackage.updatePackageId}, filePath=$filePath"
            }
            val systemFile = SystemPath(Path(filePath))
            // This check runs on both the cache path and the fresh-download path. A mismatch
            // raises PatchFileCheckFailed without sending any report.
            if (!systemFile.verifyMd5(patchPackage.fileMd5)) {
                logger.e {
                    "补丁文件校验失败：patchPackage=$patchPackage"
                }
                raise(HotplugError.PatchFileCheckFailed)
            }

            // 补丁 Timeout 最低 180 秒
            val timeout = update.installTimeout.coerceAtLeast(180L).toDuration(DurationUnit.SECONDS)

            // The timeout is installTimeout in seconds with a floor of 180. For example, 60
            // becomes 180 s and 300 stays 300 s.
            val result = applyPatchUseCase(
                context,
                filePath,
                timeout,
            )
            when (result) {
                is Either.Right -> {
                    val patchResult = result.value
                    logger.d {
                        "补丁应用成功：costMs=${patchResult.totalCostTime}, patchPackage=$patchPackage"
                    }
                    reportPatch(request, update, PatchReportEventType.InstallSuccess, savePath = filePath)
                    // The result carries the original installTimeout from the update, not the
                    // value raised to the 180-second floor.
                    PatchUpdateResult.PatchApplied(
                        update.taskId,
                        update.fallbackDepth,
                        update.updateDesc,
                        update.installTimeout,
                        patchPackage,
                        filePath,
                    )
                }

                is Either.Left -> {
                    val err = result.value
                    // A HotplugPatchError.Timeout is reported as InstallTimeout with ApplyTimeout.
                    // Every other error is reported as InstallFail with ApplyFailed.
                    val (eventType, errorCode) = when (err) {
                        is HotplugPatchError.Timeout -> PatchReportEventType.InstallTimeout to ErrorCode.ApplyTimeout
                        else -> PatchReportEventType.InstallFail to ErrorCode.ApplyFailed
                    }
                    logger.w { "补丁应用失败：eventType=$eventType, message=${err.message}" }
                    reportPatch(
                        request = request,
                        update = update,
                        type = eventType,
                        code = errorCode,
                        message = err.message,
                        savePath = filePath,
                    )
                    // Raised only after the report has been sent, and converted into the
                    // PatchApplyFailed form of HotplugError.
                    raise(err.toPatchApplyFailed())
                }
            }
        }

    /**
     * Fills in the task id, the package id and fallbackDepth from the update. Callers pass only
     * the event type, plus a code, message and path when they have them.
     */
    private suspend fun reportPatch(
        request: PatchCheckRequest,
        update: PatchAction.PatchUpdate,
        type: PatchReportEventType,
        code: ErrorCode? = null,
        message: String? = null,
        savePath: String? = null,
    ) {
        // The request context is sent only when it is non-empty; an empty context is sent as null.
        hotplugReportUseCase(
            request,
            update.taskId,
            update.patchPackage.updatePackageId,
            type,
            update.fallbackDepth,
            code,
            message,
            request.context.takeIf { it.isNotEmpty() },
            savePath,
        )
    }
}
