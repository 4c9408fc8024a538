/*
 * Triggers a hotplug patch synthesis and turns the first conclusive event from the hotplug event
 * streams into an Either result. invoke runs on the given dispatcher, calls the foreground gate,
 * then calls attemptOnce, which starts the applier and waits for a result under a timeout that
 * applies to that attempt alone. If an attempt times out while the app is still in the background,
 * the gate is called again and another attempt follows, up to maxBackgroundRetries extra attempts.
 * awaitPatchResult merges patch and load events, the two text helpers decide which events count as
 * failures, and only a load-side PatchResult yields success.
 */
package com.yy.myuko.business.hotplug.core.usecase

import android.content.Context
import arrow.core.Either
import arrow.core.left
import arrow.core.raise.either
import com.yy.myuko.business.hotplug.core.HotplugEventManager
import com.yy.myuko.business.hotplug.error.HotplugPatchError
import com.yy.myuko.business.hotplug.event.HotplugLoadEvent
import com.yy.myuko.business.hotplug.event.HotplugPatchEvent
import com.yy.myuko.business.hotplug.model.HotplugPatchResult
import com.yy.myuko.business.hotplug.util.AppForegroundGate
import com.yy.myuko.business.hotplug.util.HotplugApplier
import com.yy.myuko.business.hotplug.util.platformAppForegroundGate
import com.yy.myuko.core.platform.logger
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.transform

/**
 * 触发热插拔补丁合成的用例。
 *
 * 调 [HotplugApplier] 触发合成，同时监听 [HotplugEventManager.patchEvent] 与
 * [HotplugEventManager.loadEvent]，用第一个能判定结果的事件决定最终结果。
 *
 * App 在后台时先等回前台再合成；合成超时且 App 仍在后台时，回前台重试，最多 [maxBackgroundRetries] 次。
 *
 * **返回值**：失败与超时以 `Either.Left(...)` 交给调用者处理，成功为 `Either.Right(...)`。
 *
 * @property hotplugApplier 调补丁合成的协作者。
 * @property foregroundGate 前后台门控。每次合成前都会等前台；在后台时先记日志。
 * @property maxBackgroundRetries 合成超时且 App 在后台时的最大重试次数。
 * @property ioDispatcher 执行合成流程的调度器。
 */
class ApplyPatchUseCase(
    private val hotplugApplier: HotplugApplier,
    private val foregroundGate: AppForegroundGate = platformAppForegroundGate(),
    private val maxBackgroundRetries: Int = MAX_BACKGROUND_RETRIES,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    private val logger = logger("Hotplug.ApplyPatch")

    /**
     * 触发补丁合成。
     *
     * @param context 当前 Context。
     * @param timeout 单次合成的等待超时；超时返回 Left([HotplugPatchError.Timeout])。
     * @return 命名结果 [HotplugPatchResult]；失败走 Left(HotplugPatchError)。
     */
    suspend operator fun invoke(
        context: Context,
        patchFilePath: String,
        timeout: Duration,
    ): Either<HotplugPatchError, HotplugPatchResult> = withContext(ioDispatcher) {
        // Counts only the extra attempts made inside the loop; the first attempt is not counted.
        var backgroundRetries = 0
        // App 在后台时不直接合成，等回前台再触发。
        if (!foregroundGate.isForeground()) {
            // This only logs; the call on the next line runs whether or not the app was in the
            // foreground.
            logger.w { "App 在后台，等回前台再触发补丁合成：path=$patchFilePath" }
        }
        // Called before every attempt, including the first, regardless of the check above.
        foregroundGate.awaitForeground()
        // Example: with the default limit of 3, if every attempt times out while the app stays in
        // the background, this call and three loop passes make four attempts in total.
        var result = attemptOnce(context, patchFilePath, timeout)
        // 仅当合成超时且 App 仍在后台时，回前台重试，次数受 maxBackgroundRetries 限制。
        while (result.leftOrNull() is HotplugPatchError.Timeout &&
            !foregroundGate.isForeground() &&
            backgroundRetries < maxBackgroundRetries
        ) {
            // Incremented before the attempt, so the log shows a 1-based count and the next loop
            // check sees the new value.
            backgroundRetries++
            logger.w { "补丁合成超时且 App 在后台（服务多半被系统拒起），回前台重试：第 $backgroundRetries 次，path=$patchFilePath" }
            // The state is read again because it can change between the loop condition and this
            // line.
            if (!foregroundGate.isForeground()) logger.w { "App 在后台，等回前台再触发补丁合成：path=$patchFilePath" }
            foregroundGate.awaitForeground()
            // The new result replaces the old one; a non-timeout result, a foreground app or
            // reaching the limit ends the loop.
            result = attemptOnce(context, patchFilePath, timeout)
        }
        // The last attempt's result is returned, so a Timeout can still come back when the limit
        // is reached or the app is in the foreground.
        result
    }

    /** 单次合成：调底层 apply 并在 [timeout] 内等待 [awaitPatchResult] 给出结果。 */
    private suspend fun attemptOnce(
        context: Context,
        patchFilePath: String,
        timeout: Duration,
    ): Either<HotplugPatchError, HotplugPatchResult> = coroutineScope {
        try {
            // The timeout covers both the apply call and the event wait, so a slow apply leaves
            // less time for the result.
            withTimeout(timeout) {
                hotplugApplier.apply(patchFilePath, context)
                awaitPatchResult()
            }
        } catch (e: TimeoutCancellationException) {
            // 合成超时 → 已知业务错。
            logger.e { "触发补丁合成异常，药丸不显示，后续走补偿操作：$patchFilePath" }
            // This catch has to stay above the CancellationException catch, because
            // TimeoutCancellationException is a subclass of it and would otherwise be rethrown.
            HotplugPatchError.Timeout(patchFilePath, timeout).left()
        } catch (e: CancellationException) {
            // 协程取消是控制流，不是补丁失败，直接上抛。
            throw e
        } catch (e: Exception) {
            logger.e(e) { "触发补丁合成异常，药丸不显示，后续走补偿操作：$patchFilePath" }
            // Any other exception from apply or from the event wait becomes a Left instead of
            // propagating.
            HotplugPatchError.UnexpectedError(e).left()
        }
    }

    /**
     * 等待补丁合成结果（合并 [HotplugEventManager.patchEvent] 与 [HotplugEventManager.loadEvent]，
     * 首个能判定结果的事件胜出）。失败事件文本化后进 Left，成功结果进 Right。
     */
    internal suspend fun awaitPatchResult(): Either<HotplugPatchError, HotplugPatchResult> = either {
        // Collection starts only after apply has returned. first() stops at the first emitted
        // value, and raise inside transform exits the either block with a Left, so the first
        // failure or the first PatchResult decides the outcome. Events whose text is null, such as
        // PatchServiceStart, a successful PatchApplyPatch, LoadResult or LoadInterpret, neither
        // raise nor emit, so the wait continues past them.
        merge(HotplugEventManager.patchEvent, HotplugEventManager.loadEvent)
            .transform<Any, HotplugPatchResult> { event ->
                when (event) {
                    is HotplugPatchEvent ->
                        event.toErrorMessage()?.let { raise(HotplugPatchError.PatchFailed(it)) }
                    is HotplugLoadEvent -> {
                        // The failure check runs first; PatchResult maps to null text, so it falls
                        // through to the emit below.
                        event.toErrorMessage()?.let { raise(HotplugPatchError.PatchFailed(it)) }
                        // This is the only emit, so a load-side PatchResult is the only way to get
                        // a Right.
                        if (event is HotplugLoadEvent.PatchResult) emit(event.result)
                    }
                }
            }
            .first()
    }

    /**
     * 合成路径事件文本化（失败 → 错误文本；非失败返 null）。
     */
    private fun HotplugPatchEvent.toErrorMessage(): String? = when (this) {
        is HotplugPatchEvent.PatchServiceStart -> null
        // 业务失败 → 文本化
        is HotplugPatchEvent.PatchApplyPatch -> if (success) null
            else "补丁合成失败：patchFilePath=$patchFilePath，costMs=${costMs}"
        is HotplugPatchEvent.PatchException -> "补丁合成异常：patchFilePath=$patchFilePath，errorMessage=$errorMessage"
        is HotplugPatchEvent.PatchPackageCheckFail ->
            "补丁包校验失败：patchFilePath=$patchFilePath，errorCode=$errorCode"
        is HotplugPatchEvent.PatchVersionCheckFail ->
            "补丁版本校验失败：patchFilePath=$patchFilePath，patchFileVersion=$patchFileVersion，" +
                "oldVersion=$oldVersion，newVersion=$newVersion"
        is HotplugPatchEvent.PatchInfoCorrupted ->
            "补丁信息损坏：patchFilePath=$patchFilePath，oldVersion=$oldVersion，newVersion=$newVersion"
        is HotplugPatchEvent.PatchTypeExtractFail ->
            "补丁文件提取失败：patchFilePath=$patchFilePath，extractToPath=$extractToPath，filename=$filename，" +
                "fileType=$fileType，fileTypeName=$fileTypeName"
        is HotplugPatchEvent.PatchDexOptFail ->
            "补丁 DexOpt 失败：patchFilePath=$patchFilePath，dexCount=$dexCount，errorMessage=$errorMessage"
    }

    /**
     * 加载侧事件文本化（失败 → 错误文本；非失败返 null）。
     */
    private fun HotplugLoadEvent.toErrorMessage(): String? = when (this) {
        is HotplugLoadEvent.PatchResult, is HotplugLoadEvent.LoadResult -> null
        // 失败 → 文本化
        is HotplugLoadEvent.LoadPackageCheckFail ->
            "补丁加载包校验失败：patchFilePath=$patchFilePath，errorCode=$errorCode"
        is HotplugLoadEvent.LoadFileNotFound ->
            "补丁文件不存在：filePath=$filePath，fileType=$fileType，isDirectory=$isDirectory"
        is HotplugLoadEvent.LoadFileMd5Mismatch ->
            "补丁文件 MD5 校验不匹配：filePath=$filePath，fileType=$fileType"
        is HotplugLoadEvent.LoadPatchInfoCorrupted ->
            "补丁加载信息损坏：oldVersion=$oldVersion，newVersion=$newVersion，patchInfoFilePath=$patchInfoFilePath"
        is HotplugLoadEvent.LoadException -> "补丁加载异常：errorCode=$errorCode，exception=${e?.message}"
        is HotplugLoadEvent.LoadPatchVersionChanged -> null
        is HotplugLoadEvent.PatchListenerReceiveFail ->
            "补丁监听回调接收失败：patchFilePath=$patchFilePath，errorCode=$errorCode"
        is HotplugLoadEvent.LoadInterpret -> null
    }

    private companion object {
        /**
         * Default for maxBackgroundRetries when the constructor argument is omitted; it limits
         * extra attempts, not the total.
         */
        const val MAX_BACKGROUND_RETRIES = 3
    }
}
