/*
 * Applies a debug patch pushed to the app's external files directory through ApplyPatchUseCase,
 * waiting up to 180 seconds for synthesis. An apply error becomes PatchApplyFailed, keeping
 * whether it timed out. Success returns LocalUpdate after an attempt to delete the source file.
 */
package com.yy.myuko.business.hotplug.core.usecase

import android.content.Context
import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.hotplug.error.HotplugError
import com.yy.myuko.business.hotplug.error.toPatchApplyFailed
import com.yy.myuko.business.hotplug.model.PatchUpdateResult
import com.yy.myuko.core.platform.logger
import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * 本地调试补丁：应用外部文件目录下的 `hotplug/local_patch.apk`（调试时推入）。
 * 无文件 → [HotplugError.LocalPatchNotFound]；合成成功后删除源件，等结果超时则保留源件。
 */
class LoadLocalPatchUseCase(
    private val context: Context,
    private val applyPatchUseCase: ApplyPatchUseCase,
) {
    private val logger = logger("Hotplug.LocalPatch")

    suspend operator fun invoke(): Either<HotplugError, PatchUpdateResult> {
        val file = context.getExternalFilesDir(null)?.let { File(it, LOCAL_PATCH_PATH) }
        // A null external directory, a missing path or a directory at that path all give
        // LocalPatchNotFound.
        if (file == null || !file.isFile) return HotplugError.LocalPatchNotFound.left()
        logger.d { "发现本地调试补丁：${file.absolutePath}" }
        // Deletion errors are swallowed by runCatching, so a file that cannot be deleted still
        // yields LocalUpdate. Every apply failure leaves the file in place.
        return applyPatchUseCase(context, file.absolutePath, LOCAL_PATCH_INSTALL_TIMEOUT).fold(
            ifLeft = { it.toPatchApplyFailed().left() },
            ifRight = {
                runCatching { file.delete() }
                PatchUpdateResult.LocalUpdate.right()
            },
        )
    }

    companion object {
        /** 本地补丁等合成结果的时长。 */
        val LOCAL_PATCH_INSTALL_TIMEOUT: Duration = 180.seconds

        private const val LOCAL_PATCH_PATH = "hotplug/local_patch.apk"
    }
}
