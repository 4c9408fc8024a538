/*
 * Runs the injected cleanPatch callback. On success it returns PatchRevoked, echoing the action's
 * task id, fallback depth and description. Any exception other than cancellation becomes
 * PatchRevokeFailed carrying its message.
 */
package com.yy.myuko.business.hotplug.core.usecase

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.hotplug.error.HotplugError
import com.yy.myuko.business.hotplug.model.PatchAction
import com.yy.myuko.business.hotplug.model.PatchUpdateResult
import com.yy.myuko.core.platform.logger
import kotlin.coroutines.cancellation.CancellationException

/** 撤销已装补丁：清掉补丁，下次冷启回到 base 包。 */
class RevokePatchUseCase(
    private val cleanPatch: () -> Unit,
) {
    private val logger = logger("Hotplug.RevokePatch")

    operator fun invoke(action: PatchAction.RevokePatch): Either<HotplugError, PatchUpdateResult> = try {
        cleanPatch()
        logger.d { "补丁已撤销：taskId=${action.taskId}" }
        PatchUpdateResult.PatchRevoked(action.taskId, action.fallbackDepth, action.updateDesc).right()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        HotplugError.PatchRevokeFailed("撤销补丁失败：${e.message}").left()
    }
}
