/*
 * Receives Tinker's patch-load callbacks, logs each one locally, lets the DefaultLoadReporter base
 * handling run, and then turns the callback arguments into a HotplugLoadEvent emitted through
 * HotplugEventManager. Nullable files and strings are flattened to empty strings before they reach
 * an event, so events never carry null paths or versions. The one extra branch handles error code
 * -7 from the patch listener: it is logged as an error and passed to the reportGiveUp callback
 * before the usual event is emitted.
 */
package com.yy.myuko.business.hotplug.core

import android.content.Context

import com.tencent.tinker.lib.reporter.DefaultLoadReporter
import com.yy.myuko.business.hotplug.event.HotplugLoadEvent
import com.yy.myuko.core.platform.logger

import java.io.File

/**
 * Tinker 补丁加载阶段事件上报。
 * 主流程只输出本地日志，事件统一 emit 到 [HotplugEventManager]。
 */
class TinkerLoadReporter(
    context: Context,
    private val reportGiveUp: (String) -> Unit = { PatchStartupSelfCheck.reportEvent("patch_retry_give_up", it) },
) : DefaultLoadReporter(context) {

    private val logger = logger("Hotplug.LoadReporter")

    /** 补丁文件绝对路径；文件为空时返回空串。 */
    private fun File?.toPath(): String = this?.absolutePath ?: ""

    // Unlike the other callbacks this one does not call super. checkAndCleanPatch runs in its
    // place before the event is emitted, and the throwable is passed through as the event cause
    // rather than reduced to a name and message.
    override fun onLoadException(e: Throwable?, errorCode: Int) {
        logger.e { "onLoadException, e: $e, errorCode: $errorCode" }
        // 检查并清理残留补丁。
        checkAndCleanPatch()
        HotplugEventManager.emitLoadEvent(HotplugLoadEvent.LoadException(e = e, errorCode = errorCode))
    }

    override fun onLoadFileMd5Mismatch(file: File?, fileType: Int) {
        logger.w { "onLoadFileMd5Mismatch, file: $file, fileType: $fileType" }
        super.onLoadFileMd5Mismatch(file, fileType)
        HotplugEventManager.emitLoadEvent(
            HotplugLoadEvent.LoadFileMd5Mismatch(filePath = file.toPath(), fileType = fileType)
        )
    }

    override fun onLoadFileNotFound(file: File?, fileType: Int, isDirectory: Boolean) {
        logger.w { "onLoadFileNotFound, file: $file, fileType: $fileType, isDirectory: $isDirectory" }
        super.onLoadFileNotFound(file, fileType, isDirectory)
        HotplugEventManager.emitLoadEvent(
            HotplugLoadEvent.LoadFileNotFound(filePath = file.toPath(), fileType = fileType, isDirectory = isDirectory)
        )
    }

    override fun onLoadInterpret(type: Int, e: Throwable?) {
        logger.w { "onLoadInterpret, type: $type, e: $e" }
        super.onLoadInterpret(type, e)
        // Only the exception's class name and message go into the event, and both are null when e
        // is null.
        HotplugEventManager.emitLoadEvent(
            HotplugLoadEvent.LoadInterpret(
                type = type,
                exceptionType = e?.javaClass?.name,
                exceptionMessage = e?.message,
            )
        )
    }

    override fun onLoadPackageCheckFail(file: File?, errorCode: Int) {
        logger.w { "onLoadPackageCheckFail, patchFile: $file, errorCode: $errorCode" }
        super.onLoadPackageCheckFail(file, errorCode)
        HotplugEventManager.emitLoadEvent(
            HotplugLoadEvent.LoadPackageCheckFail(patchFilePath = file.toPath(), errorCode = errorCode)
        )
    }

    override fun onLoadPatchInfoCorrupted(oldVersion: String?, newVersion: String?, patchInfoFile: File?) {
        logger.w { "onLoadPatchInfoCorrupted, oldVersion: $oldVersion, newVersion: $newVersion, patchInfoFile: $patchInfoFile" }
        super.onLoadPatchInfoCorrupted(oldVersion, newVersion, patchInfoFile)
        HotplugEventManager.emitLoadEvent(
            HotplugLoadEvent.LoadPatchInfoCorrupted(
                oldVersion = oldVersion.orEmpty(),
                newVersion = newVersion.orEmpty(),
                patchInfoFilePath = patchInfoFile.toPath(),
            )
        )
    }

    override fun onLoadPatchListenerReceiveFail(file: File?, errorCode: Int) {
        logger.w { "onLoadPatchListenerReceiveFail, patchFile: $file, errorCode: $errorCode" }
        super.onLoadPatchListenerReceiveFail(file, errorCode)
        // -7 is the code TinkerPatchListener.gate returns when its synthesis count for a patch md5
        // has hit the limit, so this branch marks a patch that is refused rather than merged
        // again.
        if (errorCode == -7) {
            // 补丁合成重试达上限被放弃：记录本地日志并上报。
            val detail = "patchFile=${file.toPath()} maxAttempts=5"
            // The detail text hardcodes maxAttempts=5, the same figure preinitialize passes to
            // setMaxRetryCount.
            logger.e { "补丁合成重试达上限，放弃：$detail" }
            // runCatching keeps a throwing reportGiveUp from skipping the event emission below.
            runCatching { reportGiveUp(detail) }
        }
        HotplugEventManager.emitLoadEvent(
            HotplugLoadEvent.PatchListenerReceiveFail(patchFilePath = file.toPath(), errorCode = errorCode)
        )
    }

    override fun onLoadPatchVersionChanged(
        oldVersion: String?,
        newVersion: String?,
        patchDirectory: File?,
        currentPatchName: String?,
    ) {
        logger.w {
            "onLoadPatchVersionChanged, oldVersion: $oldVersion, newVersion: $newVersion, " +
                "patchDirectory: $patchDirectory, currentPatchName: $currentPatchName"
        }
        super.onLoadPatchVersionChanged(oldVersion, newVersion, patchDirectory, currentPatchName)
        HotplugEventManager.emitLoadEvent(
            HotplugLoadEvent.LoadPatchVersionChanged(
                oldVersion = oldVersion.orEmpty(),
                newVersion = newVersion.orEmpty(),
                patchDirectoryFilePath = patchDirectory.toPath(),
                currentPatchName = currentPatchName.orEmpty(),
            )
        )
    }

    override fun onLoadResult(file: File?, loadCode: Int, cost: Long) {
        logger.d { "onLoadResult, patchDirectory: $file, loadCode: $loadCode, cost: $cost" }
        super.onLoadResult(file, loadCode, cost)
        // This uses the same null-to-empty mapping as toPath, and cost is passed through unchanged.
        HotplugEventManager.emitLoadEvent(
            HotplugLoadEvent.LoadResult(patchDirectoryPath = file?.absolutePath.orEmpty(), loadCode = loadCode, cost = cost)
        )
    }

    companion object
}
