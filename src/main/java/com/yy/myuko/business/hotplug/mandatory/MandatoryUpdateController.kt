package com.yy.myuko.business.hotplug.mandatory

import com.yy.myuko.business.hotplug.model.UpdatePackage
import com.yy.myuko.core.platform.currentTimeMillis
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 强制更新门禁：等冷启检查的强更裁决，需要时拦住主界面，拉取、校验并安装目标补丁，完成后请用户重启。
 *
 * 失败（下载 / 安装 / 离线重连）后按 [retryDelaysMs] 自动重试，用户可随时「立即重试」；
 * 连续失败超过重试次数即放行（[PassReason.Released]），24 小时内不再拦截同一目标，下次冷启再试。
 */
class MandatoryUpdateController(
    private val readMandatoryPending: suspend () -> MandatoryCheckOutcome,
    private val loadedPatch: () -> LoadedPatchInfo,
    private val downloader: MandatoryPatchDownloader,
    private val applier: MandatoryPatchApplier,
    private val restartApp: () -> Unit,
    private val recheckDecide: suspend () -> GateDecision?,
    private val store: MandatoryRecordStore,
    private val versionCode: () -> String,
    private val onGiveUp: (target: String, stage: FailStage, failures: Int) -> Unit,
    private val reporter: MandatoryFailureReporter,
    private val buildReportRequest: suspend () -> MandatoryReportBase,
    private val isPatchReverted: (String) -> Boolean,
    private val retryDelaysMs: List<Long> = DEFAULT_RETRY_DELAYS_MS,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val mutableState = MutableStateFlow<MandatoryUpdateState>(MandatoryUpdateState.Idle)
    val state: StateFlow<MandatoryUpdateState> = mutableState.asStateFlow()

    private var job: Job? = null

    /** Completed by [retry] to cut an automatic-retry wait short. */
    @Volatile
    private var retryNow = CompletableDeferred<Unit>()

    private var reportBase: MandatoryReportBase? = null

    /** Starts the gate once; later calls do nothing. */
    fun start() {
        synchronized(this) {
            if (job != null) return
            job = scope.launch { run() }
        }
    }

    /** Retries the failed step now instead of after the wait. */
    fun retry() {
        retryNow.complete(Unit)
    }

    fun restart() {
        if (state.value == MandatoryUpdateState.ReadyToRestart) restartApp()
    }

    private suspend fun run() {
        mutableState.value = MandatoryUpdateState.Checking
        val decision = try {
            when (val outcome = readMandatoryPending()) {
                is MandatoryCheckOutcome.Checked -> {
                    reportBase = outcome.notice.reportBase
                    decideMandatoryGate(outcome.notice, loadedPatch(), isPatchReverted)
                }
                // Without an answer, a mandatory target recorded earlier and not yet loaded still
                // blocks (offline page); otherwise the user is let through.
                MandatoryCheckOutcome.Failed -> store.read()
                    ?.takeIf { it.target != loadedPatch().patchVersion && it.gaveUpAtMs == null }
                    ?.let { GateDecision.BlockOffline(it.target) }
                    ?: GateDecision.Pass(PassReason.NotRequired)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w(e) { "强制热更：裁决失败，放行" }
            GateDecision.Pass(PassReason.NotRequired)
        }
        decide(decision)
    }

    private suspend fun decide(decision: GateDecision) {
        when (decision) {
            is GateDecision.Pass -> {
                if (decision.reason != PassReason.Released) store.write(null)
                mutableState.value = MandatoryUpdateState.Passed(decision.reason)
            }
            is GateDecision.Block -> if (!cooledDown(decision.targetPatchVersion, decision.patchPackage)) {
                fetch(decision.targetPatchVersion, decision.patchPackage)
            }
            is GateDecision.BlockOffline -> if (!cooledDown(decision.targetPatchVersion, null)) {
                offline(decision.targetPatchVersion)
            }
        }
    }

    /** A target given up on less than 24 h ago is let through again (and reported as such). */
    private suspend fun cooledDown(target: String, patch: UpdatePackage?): Boolean {
        val record = currentRecord(target)
        val gaveUpAt = record.gaveUpAtMs
        if (gaveUpAt != null && currentTimeMillis() - gaveUpAt < GIVE_UP_COOLDOWN_MS) {
            report(FailStage.Cooldown, record.failures, released = true, patch, rawError = null, elapsedMs = 0L, release = true)
            mutableState.value = MandatoryUpdateState.Passed(PassReason.Released)
            return true
        }
        store.write(record.copy(gaveUpAtMs = null, failures = if (gaveUpAt != null) 0 else record.failures))
        return false
    }

    private suspend fun fetch(target: String, patch: UpdatePackage) {
        while (true) {
            val startedAt = currentTimeMillis()
            mutableState.value = MandatoryUpdateState.Downloading(patch.fileSize, 0f)
            val downloaded = downloader.download(patch) { progress ->
                mutableState.value = MandatoryUpdateState.Downloading(patch.fileSize, progress)
            }
            val stage: FailStage
            val rawError: String?
            if (downloaded == null) {
                stage = FailStage.Download
                rawError = downloader.lastFailure()?.message
            } else {
                mutableState.value = MandatoryUpdateState.Verifying
                mutableState.value = MandatoryUpdateState.Installing
                if (applier.apply(downloaded)) {
                    store.write(null)
                    mutableState.value = MandatoryUpdateState.ReadyToRestart
                    return
                }
                stage = FailStage.Install
                rawError = "apply failed"
            }
            if (!failed(target, stage, patch, rawError, currentTimeMillis() - startedAt)) return
        }
    }

    private suspend fun offline(target: String) {
        var attempt = 0
        mutableState.value = MandatoryUpdateState.Offline(target)
        while (true) {
            val startedAt = currentTimeMillis()
            mutableState.value = MandatoryUpdateState.Offline(target, rechecking = true, attempt = attempt)
            val decision = runCatching { recheckDecide() }.getOrNull()
            if (decision != null && decision !is GateDecision.BlockOffline) {
                decide(decision)
                return
            }
            attempt = currentRecord(target).failures + 1
            if (!failed(target, FailStage.Check, null, "recheck failed", currentTimeMillis() - startedAt)) return
        }
    }

    /**
     * Records one failure and waits for the next try. False when the failures ran out: the gate
     * let the user through.
     */
    private suspend fun failed(target: String, stage: FailStage, patch: UpdatePackage?, rawError: String?, elapsedMs: Long): Boolean {
        val record = currentRecord(target)
        val failures = record.failures + 1
        if (failures > retryDelaysMs.size) {
            store.write(record.copy(failures = failures, gaveUpAtMs = currentTimeMillis()))
            onGiveUp(target, stage, failures)
            report(stage, failures, released = true, patch, rawError, elapsedMs, release = true)
            mutableState.value = MandatoryUpdateState.Passed(PassReason.Released)
            return false
        }
        store.write(record.copy(failures = failures))
        report(stage, failures, released = false, patch, rawError, elapsedMs, release = false)
        retryNow = CompletableDeferred()
        mutableState.value = if (stage == FailStage.Check) {
            MandatoryUpdateState.Offline(target, rechecking = false, attempt = failures, autoRetrying = true)
        } else {
            MandatoryUpdateState.Failed(stage, failures, autoRetrying = true)
        }
        withTimeoutOrNull(retryDelaysMs[failures - 1]) { retryNow.await() }
        return true
    }

    /** The record of [target] for the running patch version; a new target or version starts over. */
    private suspend fun currentRecord(target: String): MandatoryRecord {
        val version = versionCode()
        return store.read()?.takeIf { it.target == target && it.versionCode == version }
            ?: MandatoryRecord(target = target, versionCode = version)
    }

    private suspend fun report(
        stage: FailStage,
        attempt: Int,
        released: Boolean,
        patch: UpdatePackage?,
        rawError: String?,
        elapsedMs: Long,
        release: Boolean,
    ) {
        val base = reportBase ?: runCatching { buildReportRequest() }.getOrNull()?.also { reportBase = it }
        reporter.report(
            MandatoryFailureEvent(
                stage = stage,
                attempt = attempt,
                released = released,
                patchPackage = patch,
                rawError = rawError,
                bytesDone = null,
                elapsedMs = elapsedMs,
                base = base,
                release = release,
            ),
            totalBytes = patch?.fileSize ?: 0L,
        )
    }

    companion object {
        /** Waits before the 1st, 2nd and 3rd automatic retry; one more failure lets the user through. */
        val DEFAULT_RETRY_DELAYS_MS: List<Long> = listOf(1_000L, 2_500L, 5_000L)

        private const val GIVE_UP_COOLDOWN_MS = 24 * 60 * 60 * 1000L
    }
}
