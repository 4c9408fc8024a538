/*
 * Runs one hot-update pass and reports the outcome of patch loading. run() holds runMutex for the
 * whole pass. It first tries a local debug patch, then asks the server for a version check, lets
 * decisionPolicy choose an action and hands that action to the matching use case. If that fails,
 * it may try a rescue update. During construction, when the runtime is supported, a collector on
 * eventScope listens for LoadResult events and sends delayed load reports using the stored patch
 * progress and the startup crash marker. The finally block of run() cancels that scope, so load
 * events are collected only until the first pass that gets past the support check finishes.
 */
package com.yy.myuko.business.hotplug.core

import android.content.Context
import arrow.core.Either
import arrow.core.getOrElse
import arrow.core.raise.either
import co.touchlab.kermit.Logger
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.business.hotplug.core.usecase.BaseApkUpdateUseCase
import com.yy.myuko.business.hotplug.core.usecase.HotplugReportUseCase
import com.yy.myuko.business.hotplug.core.usecase.LoadLocalPatchUseCase
import com.yy.myuko.business.hotplug.core.usecase.PatchUpdateUseCase
import com.yy.myuko.business.hotplug.core.usecase.RescueHotplugUseCase
import com.yy.myuko.business.hotplug.core.usecase.RevokePatchUseCase
import com.yy.myuko.business.hotplug.error.ErrorCode
import com.yy.myuko.business.hotplug.error.HotplugError
import com.yy.myuko.business.hotplug.error.skipsRescue
import com.yy.myuko.business.hotplug.event.HotplugLoadEvent
import com.yy.myuko.business.hotplug.mandatory.MandatoryCheckOutcome
import com.yy.myuko.business.hotplug.mandatory.MandatoryNoticeBus
import com.yy.myuko.business.hotplug.mandatory.debugForcedMandatory
import com.yy.myuko.business.hotplug.model.PatchAction
import com.yy.myuko.business.hotplug.model.PatchCheckRequest
import com.yy.myuko.business.hotplug.model.PatchCheckResponse
import com.yy.myuko.business.hotplug.model.PatchReportEventType
import com.yy.myuko.business.hotplug.model.PatchUpdateResult
import com.yy.myuko.business.hotplug.store.HotplugStore
import com.yy.myuko.business.hotplug.store.RevertedPatchGuard
import com.yy.myuko.business.hotplug.store.StartupCrashMarker
import com.yy.myuko.business.hotplug.util.BaseApkInstaller
import com.yy.myuko.business.hotplug.util.HotplugRunMutex
import com.yy.myuko.business.hotplug.util.isHotplugRuntimeSupported
import com.yy.myuko.component.hotplug.HotplugProperties
import com.yy.myuko.core.platform.logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Hotplug 热更主流程协调器。
 *
 * 编排流程：本地补丁优先自检 -> 检测版本 -> 执行决策 -> 分发动作到对应 UseCase。
 * 仅向上层返回 HotplugError，不返回 Result<T>。
 */
class HotplugCoordinator internal constructor(
    private val context: Context,
    private val client: HotplugClient,
    private val store: HotplugStore,
    private val installer: BaseApkInstaller,
    private val decisionPolicy: HotplugDecisionPolicy,
    private val hotplugReportUseCase: HotplugReportUseCase,
    private val patchUpdateUseCase: PatchUpdateUseCase,
    private val baseApkUpdateUseCase: BaseApkUpdateUseCase,
    private val revokePatchUseCase: RevokePatchUseCase,
    private val rescueHotplugUseCase: RescueHotplugUseCase,
    private val startupCrashMarker: StartupCrashMarker,
    private val runMutex: HotplugRunMutex,
    private val loadLocalPatchUseCase: LoadLocalPatchUseCase,
    properties: HotplugProperties,
    private val isSupported: Boolean = isHotplugRuntimeSupported(),
    private val buildCheckRequest: suspend (Context, String) -> PatchCheckRequest = defaultCheckRequestBuilder,
    // 强更通知总线。若本次完整流程没有发布任何结果则会在 finally 发布失败。
    private val mandatoryBus: MandatoryNoticeBus? = null,
    // QuickApply 强更目标补丁曾被启动自检回退时抑制强更；默认不抑制。
    private val revertedPatchGuard: RevertedPatchGuard = RevertedPatchGuard.none,
) {
    private val logger: Logger = logger("Hotplug.Coordinator")
    // 事件驱动的协程作用域。
    // 用 SupervisorJob + Dispatchers.IO：单个事件处理失败不影响后续事件。
    private val eventScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read once at construction, so every check request this instance builds uses the same
     * resource key.
     */
    private val resourceKey = properties.resourceKey

    init {
        // When the runtime is unsupported, nothing subscribes, so flushPendingLoadReports is never
        // called on this instance.
        if (isSupported) {
            // 构造时订阅全局补丁加载事件。
            HotplugEventManager.loadEvent
                .onEach { event -> onLoadEvent(event) }
                .launchIn(eventScope)
        }
    }

    /**
     * Cancelling the SupervisorJob scope stops the loadEvent collector started in init; run()
     * calls this from its finally block.
     */
    private fun cleanup() {
        logger.d { "释放 Hotplug 热更资源" }
        eventScope.cancel()
    }

    /**
     * Picks at most one report from the stored progress event type, the loadCode and whether a
     * crash marker exists. The marker is read before the try block so that finally can clear it
     * after every branch, including the early returns.
     */
    private suspend fun flushPendingLoadReports(request: PatchCheckRequest, loadCode: Int) {
        val triggeredAt = startupCrashMarker.read()
        try {
            val progress = store.getPatchProgress()
            if (progress == null) {
                logger.d { "本地无补丁进度，跳过启动期上报；triggeredAt=$triggeredAt" }
                return
            }
            // InstallSuccess is reported from loadCode alone, whether or not a crash marker
            // exists; for example, loadCode 3 gives PatchLoadFail with ErrorCode.LoadFailed and
            // "(loadCode=3)" in the message.
            if (progress.eventType == PatchReportEventType.InstallSuccess) {
                logger.d {
                    "首次启动后补报补丁加载成功：taskId=${progress.taskId}, updatePackageId=${progress.updatePackageId}"
                }
                // loadCode 为 0 表示补丁加载成功
                if (loadCode == 0) {
                    hotplugReportUseCase(
                        request = request,
                        taskId = progress.taskId,
                        updatePackageId = progress.updatePackageId,
                        eventType = PatchReportEventType.PatchLoadOk,
                        fallbackDepth = progress.fallbackDepth,
                    )
                } else {
                    hotplugReportUseCase(
                        request = request,
                        taskId = progress.taskId,
                        updatePackageId = progress.updatePackageId,
                        eventType = PatchReportEventType.PatchLoadFail,
                        fallbackDepth = progress.fallbackDepth,
                        errorCode = ErrorCode.LoadFailed,
                        errorMessage = "启动崩溃窗口内补报：补丁加载失败 (loadCode=$loadCode)",
                    )
                }
                return
            }
            // For any event type other than InstallSuccess, a failure is reported only when a
            // startup crash marker was found.
            if (triggeredAt == null) {
                logger.d { "未发现启动崩溃标记，跳过补报失败" }
                return
            }
            // A patch already recorded as PatchLoadOk, followed by a crash marker, is reported
            // again as PatchLoadFail, with the marker value in the message.
            if (progress.eventType == PatchReportEventType.PatchLoadOk) {
                logger.d {
                    "命中启动崩溃补报失败条件：taskId=${progress.taskId}, updatePackageId=${progress.updatePackageId}" +
                        ", lastEventType=${progress.eventType}, triggeredAt=$triggeredAt"
                }
                hotplugReportUseCase(
                    request = request,
                    taskId = progress.taskId,
                    updatePackageId = progress.updatePackageId,
                    eventType = PatchReportEventType.PatchLoadFail,
                    fallbackDepth = progress.fallbackDepth,
                    errorCode = ErrorCode.LoadFailed,
                    errorMessage = "启动崩溃窗口内补报：补丁加载失败 (triggeredAt=$triggeredAt)",
                )
                return
            }
            // Any other stored event type with a marker present is only logged; nothing is
            // reported.
            logger.w {
                "存在启动崩溃标记但本地进度不满足补报失败条件：eventType=${progress.eventType}" +
                    ", taskId=${progress.taskId}, triggeredAt=$triggeredAt，跳过补报失败"
            }
        } finally {
            if (triggeredAt != null) {
                try {
                    // Errors from clearing the marker are logged and swallowed so they do not
                    // replace the result of the try block, but cancellation is rethrown so the
                    // coroutine still stops.
                    startupCrashMarker.clear()
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logger.w(e) { "清除启动崩溃标记失败" }
                }
            }
        }
    }

    // 仅响应 LoadResult 事件，其他事件忽略。
    private suspend fun onLoadEvent(event: HotplugLoadEvent) {
        if (event !is HotplugLoadEvent.LoadResult) return
        // A new request is built for each event, so every report carries the request data current
        // at that moment.
        val request = buildCheckRequest(context, resourceKey)
        flushPendingLoadReports(request, event.loadCode)
    }

    private suspend fun reportLocalPatchTimeout(
        request: PatchCheckRequest,
        failedResult: HotplugError.PatchApplyFailed,
    ) {
        // The message takes the form "source=local timeout=<LOCAL_PATCH_INSTALL_TIMEOUT> <failure
        // message>".
        val errorMessage =
            "source=local " +
                "timeout=${LoadLocalPatchUseCase.LOCAL_PATCH_INSTALL_TIMEOUT} " +
                failedResult.message
        // The local patch has no server task, so both taskId and updatePackageId are the literal
        // "local" and no fallbackDepth is sent.
        hotplugReportUseCase(
            request = request,
            taskId = "local",
            updatePackageId = "local",
            eventType = PatchReportEventType.InstallTimeout,
            fallbackDepth = null,
            errorCode = ErrorCode.ApplyTimeout,
            errorMessage = errorMessage,
            persistProgress = false,
        )
    }

    /**
     * Runs the steps in order: check, publish the mandatory notice, decide, then act. Any Left
     * from check, decide or a use case ends the either block with that error.
     */
    private suspend fun runRemoteHotplug(
        request: PatchCheckRequest,
    ): Either<HotplugError, PatchUpdateResult> = either {
        // When the check fails, Failed is published on the bus before the error is wrapped as
        // Upstream.
        val checkedResponse = client.check(request)
            .onLeft { mandatoryBus?.publish(MandatoryCheckOutcome.Failed) }
            .mapLeft { error ->
                val generic = error.toGenericError()
                logger.w { "版本检测失败：${generic.message}" }
                HotplugError.Upstream(generic)
            }.bind()
        // The response after debugForcedMandatory drives the decision, while only the copy
        // filtered by withoutRevertedMandatory is published on the bus. The decision therefore
        // still sees the original quickApply flag.
        val response = checkedResponse.debugForcedMandatory(request.patchResourceKey)
        // 发布强更裁决前先过滤被启动自检回退过的目标补丁。
        mandatoryBus?.publishResponse(response.withoutRevertedMandatory(request), request)
        logger.d {
            "版本检测成功，开始决策：" +
                "deviceId=${request.deviceId}, hasUpdate=${response.hasUpdate}, taskId=${response.taskId}"
        }
        val action = decisionPolicy.decide(request, response)
            .onLeft { error ->
                logger.w { "决策失败：type=${error::class.simpleName}, message=${error.message}" }
            }
            .bind()
        logger.d { "开始执行动作分支：action=${action::class.simpleName}" }
        // Each PatchAction subtype has its own branch, and every branch gives a PatchUpdateResult
        // or raises the use case's error.
        when (action) {
            is PatchAction.NoUpdate -> PatchUpdateResult.NoUpdate
            is PatchAction.RevokePatch -> revokePatchUseCase(action).bind()
            is PatchAction.BaseApkUpdate -> baseApkUpdateUseCase(request, action).bind()
            is PatchAction.PatchUpdate ->
                if (revertedPatchGuard.isReverted(action.patchPackage.fileMd5)) {
                    // 该补丁曾被启动自检回退，跳过本轮下发。
                    logger.w {
                        "补丁曾被启动自检回退，本整包内不再下发：taskId=${action.taskId}, " +
                            "updatePackageId=${action.patchPackage.updatePackageId}, " +
                            "version=${action.patchPackage.version}"
                    }
                    PatchUpdateResult.NoUpdate
                } else {
                    patchUpdateUseCase(request, action).bind().also { result ->
                        if (result is PatchUpdateResult.PatchApplied) {
                            // The bus is told only when a patch was actually applied, keyed by its
                            // updatePackageId.
                            mandatoryBus?.markApplied(result.patchPackage.updatePackageId)
                        }
                    }
                }
        }
    }

    /**
     * 过滤被启动自检回退打断的 QuickApply 强更。
     *
     * 强更目标补丁曾被启动自检回退时，关闭本次强更；判定出错时按未回退处理。
     */
    private fun PatchCheckResponse.withoutRevertedMandatory(request: PatchCheckRequest): PatchCheckResponse {
        // Responses without quickApply are returned unchanged.
        if (!quickApply) return this
        // The patch counts only if its resourceKey equals the requested patchResourceKey;
        // otherwise matchingPatch is null.
        val matchingPatch = patch?.takeIf { it.resourceKey == request.patchResourceKey }
        // 目标版本缺省时以匹配补丁的 fileMd5 作为判定键。
        val targetPatchVersion = targetPatchVersion?.trim()?.takeIf { it.isNotEmpty() }
            ?: matchingPatch?.fileMd5
        // The candidate keys are the trimmed target version, or the matching fileMd5 when that is
        // blank, together with the matching fileMd5, with nulls and duplicates removed. For
        // example, a target of "  " and a matching md5 "abc" gives the keys ["abc"]. A null target
        // with no matching patch gives no keys, and the response is returned unchanged.
        return if (listOfNotNull(targetPatchVersion, matchingPatch?.fileMd5).distinct()
                .any { runCatching { revertedPatchGuard.isReverted(it) }.getOrDefault(false) }
        ) {
            logger.w {
                "强更目标补丁曾被启动自检回退，本整包内不强更：taskId=$taskId, " +
                    "target=$targetPatchVersion"
            }
            // Only quickApply is switched off; every other field of the response is kept.
            copy(quickApply = false)
        } else {
            this
        }
    }

    suspend fun run(): Either<HotplugError, PatchUpdateResult> = runMutex.withLock {
        either {
            // This raise happens before the try block, so an unsupported pass neither publishes on
            // the bus nor cancels eventScope.
            if (!isSupported) {
                logger.d { "当前平台不具备热更运行时，拒绝执行 Hotplug 热更流程：不发起版本检测" }
                raise(HotplugError.Unsupported)
            }
            try {
                // 本地调试补丁优先：成功即跳过线上检测；无补丁或加载失败时继续线上流程（等结果超时除外）。
                when (val local = loadLocalPatchUseCase()) {
                    is Either.Right -> {
                        logger.d { "本地调试补丁加载成功，跳过线上热更" }
                        // Returning from the either block still runs the finally block below.
                        return@either local.value
                    }
                    is Either.Left -> when (val localError = local.value) {
                        is HotplugError.LocalPatchNotFound -> {
                            logger.d { "本地无调试补丁，继续线上热更流程" }
                        }
                        is HotplugError.PatchApplyFailed -> if (localError.timedOut) {
                            logger.w { "本地调试补丁等结果超时，合成可能仍在继续：保留源件、不转线上热更：${localError.message}" }
                            val request = buildCheckRequest(context, resourceKey)
                            reportLocalPatchTimeout(request, localError)
                            raise(localError)
                        } else {
                            logger.w { "本地调试补丁加载失败，继续线上热更流程：${localError.message}" }
                        }
                        else -> logger.w { "本地调试补丁加载失败，继续线上热更流程：${localError.message}" }
                    }
                }
                // One request serves both the remote flow and any rescue attempt.
                val request = buildCheckRequest(context, resourceKey)
                logger.d { "开始执行 Hotplug 热更流程：request=$request" }
                // PatchRevokeFailed errors and errors for which skipsRescue() is true are raised
                // at once. Every other remote failure goes to rescueHotplugUseCase.
                runRemoteHotplug(request).getOrElse { error ->
                    if (error is HotplugError.PatchRevokeFailed) {
                        logger.w { "撤销热补丁失败，跳过救援热更：${error.message}" }
                        raise(error)
                    }
                    if (error.skipsRescue()) {
                        logger.w { "补丁等待超时，合成可能仍在继续，跳过救援热更：${error.message}" }
                        raise(error)
                    }
                    logger.w { "正常热更失败，开始尝试救援热更：${error.message}" }
                    // If the rescue fails, the caller gets the original remote error, and the
                    // rescue error appears only in the log.
                    rescueHotplugUseCase(request).getOrElse { rescueError ->
                        logger.w {
                            "救援热更失败，返回正常热更原始错误：" +
                                "original=${error.message}, rescue=${rescueError.message}"
                        }
                        raise(error)
                    }.also { result ->
                        logger.d { "救援热更成功：result=${result::class.simpleName}" }
                    }
                }.also { result ->
                    logger.d { "Hotplug 热更流程结束：result=${result::class.simpleName}" }
                }
            } finally {
                // 本次完整流程无论成功、无更新还是后续步骤失败，都必须有强更裁决历史；
                // 只有检查失败已发布 Failed 时，这里不会重复发布。
                mandatoryBus?.publishFailedIfAbsent()
                // Runs after every pass that passed the support check, whether it succeeded, found
                // no update, failed or returned early from the local patch.
                cleanup()
            }
        }
    }

    companion object
}
