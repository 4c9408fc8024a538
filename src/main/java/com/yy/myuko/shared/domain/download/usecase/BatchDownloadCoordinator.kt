/*
 * Runs batch downloads end to end. start places an order, stores the accepted episodes as a
 * session and launches packageSession, which queues a waiting part per episode and saves the
 * submission record that the submissions flow later emits. scheduleAvailable launches one
 * BatchDownloadTaskJob per schedulable episode, up to the concurrency limit. runTask takes one
 * episode through claiming a credential, starting the part, awaiting the outcome and releasing the
 * credential. Sessions live in sessionStore and are reread after every update, while activeJobs,
 * guarded by schedulerMutex, holds the launched jobs per owner.
 */
package com.yy.myuko.shared.domain.download.usecase

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.videodownload.SourceAuthRejectedException
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadCredential
import com.yy.myuko.shared.domain.download.model.BatchDownloadEpisode
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchDownloadSession
import com.yy.myuko.shared.domain.download.model.BatchDownloadTask
import com.yy.myuko.shared.domain.download.model.BatchDownloadTaskStatus
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import arrow.core.Either
import arrow.core.getOrElse
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.download.BatchDownloadBatchTtlDebug
import com.yy.myuko.shared.domain.download.BatchDownloadControl
import com.yy.myuko.shared.domain.download.BatchDownloadDebugTimingsKt
import com.yy.myuko.shared.domain.download.BatchDownloadRetryDebug
import com.yy.myuko.shared.domain.download.BatchDownloadRetryPolicy
import com.yy.myuko.shared.domain.download.BatchDownloadSessionStore
import com.yy.myuko.shared.domain.download.BatchDownloadStarter
import com.yy.myuko.shared.domain.download.BatchDownloadSubmission
import com.yy.myuko.shared.domain.download.BatchDownloadSubmissionRecord
import com.yy.myuko.shared.domain.download.BatchDownloadTaskStarter
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.download.downloadOwnerKeyOrNull
import com.yy.myuko.shared.domain.download.downloadTraceLogger
import com.yy.myuko.shared.domain.download.model.BatchDownloadStartReceipt
import com.yy.myuko.shared.domain.download.model.BatchDownloadStartResult
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/**
 * HTTP 5xx status codes, which isTransientCredentialFailure treats as failures worth waiting out.
 */
private val SERVER_ERROR_CODES = 500..599

// 分集任务显示的清晰度文字：优先用下载记录的标签，清晰度一致时沿用会话里的标签
fun batchTaskQualityLabel(quality: VideoQuality?, pending: BatchDownloadSession): String = when {
    // With no per-episode quality, the session's own label is used as is.
    quality == null -> pending.qualityLabel
    // An episode's own display name wins: quality ("1080", "HD") gives "HD", while ("1080",
    // "1080") falls through to the next case.
    downloadRecordLabel(quality) != null -> downloadRecordLabel(quality) ?: ""
    // Only the code matches, so the session's label is reused for the same code; a different code
    // with no own name gets an empty label.
    quality.code.equals(pending.qualityCode, ignoreCase = true) -> pending.qualityLabel
    else -> ""
}

/**
 * Only these two states may be launched; scheduleAvailable, runTask and retryClaimedBatchPart all
 * check this before acting.
 */
internal fun BatchDownloadTask.canSchedule(): Boolean {
    return status == BatchDownloadTaskStatus.WAITING || status == BatchDownloadTaskStatus.WAITING_RETRY
}

// 取两种过期时间里较早的那个（毫秒），都没有时返回 null
internal fun BatchDownloadCredential.expiryDeadlineMillis(nowMillis: Long): Long? {
    // A non-positive expiresInSeconds means there is no relative expiry, and MAX_VALUE stands for
    // "none" so that minOf ignores it. For example, now=1_000_000 with expiresIn=30 gives
    // 1_030_000.
    val expiresInDeadline = if (expiresInSeconds > 0) nowMillis + expiresInSeconds * 1000L else Long.MAX_VALUE
    // The absolute expiry is in epoch seconds and is scaled to millis; zero or negative means
    // absent.
    val credentialDeadline = credentialExpireAtEpochSeconds.takeIf { it > 0L }?.let { it * 1000L } ?: Long.MAX_VALUE
    // If both are absent, only MAX_VALUE remains, and it is turned into null.
    return minOf(expiresInDeadline, credentialDeadline).takeIf { it != Long.MAX_VALUE }
}

/**
 * Tells expireSession to leave this task's part alone; a task with no part has nothing to keep,
 * and PAUSED is reported before CLAIMED when both hold.
 */
internal fun BatchDownloadTask.expiryKeepReason(): ExpiryKeepReason? {
    if (partId == null) return null
    if (status == BatchDownloadTaskStatus.PAUSED) return ExpiryKeepReason.PAUSED
    if (credentialClaimed) return ExpiryKeepReason.CLAIMED
    return null
}

/**
 * runTask uses this on a FAILED outcome to re-claim a credential instead of finishing the task.
 */
fun isCredentialExpiryFailure(message: String?): Boolean {
    return SourceAuthRejectedException.isAuthRejectedFailure(message)
}

/**
 * A session without a batchId never expires. The deadline is compared in millis, and reaching it
 * exactly already counts as expired.
 */
internal fun BatchDownloadSession.isExpiredAt(nowMillis: Long): Boolean {
    return batchId != null && expireAtEpochSeconds * 1000L <= nowMillis
}

/**
 * finishTask removes a session only when all its tasks are in these states, so one FAILED episode
 * keeps the session in the store.
 */
internal fun BatchDownloadTaskStatus.isFinishedAndRemovable(): Boolean {
    return this == BatchDownloadTaskStatus.COMPLETED || this == BatchDownloadTaskStatus.CANCELLED
}

/**
 * In start this only feeds the failure log line; the error is returned either way.
 */
internal fun isRecoverableOrderFailure(error: DownloadError): Boolean {
    return error is DownloadError.NetworkFailed || error == DownloadError.DuplicateSubmit
}

/**
 * Unlike isFinishedAndRemovable, this includes FAILED; expireSession skips tasks in these states.
 */
internal fun BatchDownloadTaskStatus.isTerminal(): Boolean {
    return this == BatchDownloadTaskStatus.COMPLETED ||
        this == BatchDownloadTaskStatus.FAILED ||
        this == BatchDownloadTaskStatus.CANCELLED
}

// 网络类的暂时性失败（5xx、408、429、断网、超时、DNS）可以等待后再取凭证
internal fun isTransientCredentialFailure(error: DownloadError): Boolean {
    // Any error other than a generic network error is not transient.
    val network = ((error as? DownloadError.Generic)?.error as? GenericError.Network) ?: return false
    // The when is used as a value, so it must cover every Network case; a new case will not
    // compile until it is classified here.
    return when (network) {
        is GenericError.Network.Http -> network.code in SERVER_ERROR_CODES || network.code == 408 || network.code == 429
        is GenericError.Network.NoConnection,
        GenericError.Network.Timeout,
        GenericError.Network.DNS -> true
        // These are not transient, so claimWithRetry fails the task instead of waiting.
        GenericError.Network.Unauthorized,
        GenericError.Network.SSL -> false
    }
}

// 在过期前 5 秒刷新，最短 1 秒；没有过期时间时 60 秒后再刷新
fun BatchDownloadCredential.refreshDelayMillis(nowMillis: Long): Long {
    // With no deadline, the credential is refreshed after 60 s.
    val deadline = expiryDeadlineMillis(nowMillis) ?: return 60_000L
    // A deadline 30 s away gives 25_000 ms; one 3 s away gives -2_000, which is raised to 1_000.
    return (deadline - nowMillis - 5_000L).coerceAtLeast(1_000L)
}

/**
 * The server's value counts only when it was reported and is at least 1; otherwise runTask keeps
 * the session's limit.
 */
internal fun BatchDownloadCredential.reportedLimitOrNull(): Int? {
    return concurrencyLimit.takeIf { concurrencyLimitReported && it >= 1 }
}

internal fun BatchDownloadSession.toRequest(): BatchDownloadRequest {
    return toRequest(qualityCode, qualityLabel)
}

/**
 * A one-line snapshot for trace logs, for example tasks=[3:WAITING:part=null].
 */
internal fun BatchDownloadSession.traceSummary(): String {
    val taskSummaries = tasks.map { task ->
        "${task.episodeNum}:${task.status}:part=${task.partId}"
    }
    return "session=$sessionId batch=$batchId limit=$concurrencyLimit tasks=$taskSummaries"
}

/**
 * Returns a copy in which the tasks with that episode number are transformed; an unknown number
 * gives an unchanged copy.
 */
internal fun BatchDownloadSession.updateTask(
    episodeNum: Int,
    transform: (BatchDownloadTask) -> BatchDownloadTask,
): BatchDownloadSession {
    return copy(
        tasks = tasks.map { task -> if (task.episodeNum == episodeNum) transform(task) else task },
    )
}

internal fun BatchDownloadSession.toRequest(
    qualityCode: String,
    qualityLabel: String = "",
): BatchDownloadRequest {
    // A blank label falls back to the code. The episodes come from the tasks, so a rebuilt request
    // lists only the accepted episodes.
    return BatchDownloadRequest(
        videoId = videoId,
        playerCode = playerCode,
        playerName = playerName,
        quality = VideoQuality(qualityCode, qualityLabel.ifBlank { qualityCode }),
        episodes = tasks.map { task ->
            BatchDownloadEpisode(
                episodeNum = task.episodeNum,
                episodeName = task.episodeName,
            )
        },
        submissionKind = submissionKind,
    )
}

/** Why an expiring batch keeps a task's download part. */
internal enum class ExpiryKeepReason { PAUSED, CLAIMED }

/** The label a download record stores for [quality]: its own display name, or null when it only repeats the code. */
fun downloadRecordLabel(quality: VideoQuality): String? =
    quality.label.trim().takeIf { it.isNotEmpty() && !it.equals(quality.code, ignoreCase = true) }

/**
 * 批量下载的调度中枢：下单后把接受的集登记为会话（先占位等凭证的分片），按并发上限逐集取凭证、
 * 开下、等结果、交还名额；凭证失效时重取，批次过期时终止未保留的分片。提交结果经 [submissions] 送回选集页。
 */
class BatchDownloadCoordinator(
    private val remote: BatchDownloadRemoteUseCase,
    private val sessionStore: BatchDownloadSessionStore,
    private val taskStarter: BatchDownloadTaskStarter,
    private val authRepository: AuthRepository,
    private val networkMonitor: DownloadNetworkMonitor,
    private val retryPolicy: BatchDownloadRetryPolicy,
    private val scope: CoroutineScope,
    private val onEpisodeActivated: suspend (EpisodeKey) -> Boolean = { false },
    private val maxTaskLimitProvider: () -> Int? = { null },
    private val maxTaskLimitChanges: Flow<*>? = null,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : BatchDownloadControl, BatchDownloadStarter, BatchOrderAvailability {

    /** One running episode of one batch session of one owner. */
    data class TaskKey(val ownerKey: String, val sessionId: String, val episodeNum: Int)

    internal val logger = downloadTraceLogger

    /** Guards [activeJobs]; not reentrant, so nothing under it may call [scheduleAvailable]. */
    internal val schedulerMutex = Mutex()
    // Holds the launched jobs; scheduleAvailable counts an owner's keys against the limit and
    // skips any key already present.
    internal val activeJobs = mutableMapOf<TaskKey, Job>()

    // Passed to every scope.launch in this class.
    private val exceptionHandler = LoggingExceptionHandler(this)
    // Read once at construction. It caps both the credential-claim attempts per claimWithRetry
    // call and the source-auth refreshes per task.
    private val maxAttempts = BatchDownloadRetryDebug.current.maxAttempts ?: DEFAULT_MAX_ATTEMPTS
    // A counter bumped only to make submissions reload the store; its value is ignored.
    private val submissionChanges = MutableStateFlow(0L)
    private val pendingBatch = MutableStateFlow<List<Int>>(emptyList())
    // Raised when an order fails with BatchUnavailable and cleared by the next successful order.
    private val mutableBatchOrderUnavailable = MutableStateFlow(false)
    override val batchOrderUnavailable: StateFlow<Boolean> = mutableBatchOrderUnavailable.asStateFlow()

    // Reloads the current owner's pending records whenever the owner or the counter changes, and
    // drops logged-out states. scan carries the reducer state across reloads, and transform emits
    // only each step's emittedSubmissions, one by one.
    override val submissions: Flow<BatchDownloadSubmission> =
        combine(authRepository.loginState.map { it.downloadOwnerKeyOrNull() }, submissionChanges) { owner, _ -> owner }
            .filterNotNull()
            .map { owner ->
                owner to sessionStore.pendingSubmissions().filter { it.ownerKey == owner }.map { it.toSubmission() }
            }
            .scan(SubmissionEmissionState(null, emptySet(), emptyList())) { state, event ->
                SubmissionEmissionReducer().reduce(state, event)
            }
            .transform { state -> state.emittedSubmissions.forEach { emit(it) } }

    init {
        // Going online, or another account logging in, lets that owner's waiting episodes run.
        scope.launch(exceptionHandler) {
            // The owner passes only while online. Going offline yields null, so coming back online
            // or switching accounts both produce a new value that triggers scheduling.
            combine(authRepository.loginState.map { it.downloadOwnerKeyOrNull() }, networkMonitor.isOnline) { owner, online ->
                owner.takeIf { online }
            }.distinctUntilChanged().filterNotNull().collect { owner -> scheduleAvailable(owner) }
        }
        // A raised user limit fills new slots at once. A lowered limit stops no running job; it
        // only blocks further launches.
        maxTaskLimitChanges?.let { changes ->
            scope.launch(exceptionHandler) {
                changes.collect { currentOwner()?.let { scheduleAvailable(it) } }
            }
        }
    }

    private fun currentOwner(): String? = authRepository.loginState.value.downloadOwnerKeyOrNull()

    override suspend fun start(request: BatchDownloadRequest): Either<DownloadError, BatchDownloadStartReceipt> {
        // Without a login the call fails before any remote request.
        val ownerKey = currentOwner() ?: return Either.Left(DownloadError.UserNotLoggedIn)
        // A failed order returns its error; BatchUnavailable also raises batchOrderUnavailable.
        val order = remote.createOrder(request).getOrElse { error ->
            if (error == DownloadError.BatchUnavailable) mutableBatchOrderUnavailable.value = true
            logger.w { "batchOrder failed video=${request.videoId} recoverable=${isRecoverableOrderFailure(error)} error=$error" }
            return Either.Left(error)
        }
        mutableBatchOrderUnavailable.value = false
        // Only eligible episodes become tasks; the others go into the result with their reasons.
        val accepted = order.episodes.filter { it.eligible }
        val result = BatchDownloadStartResult(
            batchId = order.batchId,
            acceptedEpisodes = accepted.map { it.episodeNum },
            rejectedEpisodes = order.episodes.filterNot { it.eligible }.associate { it.episodeNum to it.reason },
            remaining = if (order.quotaRemain.unlimited) Int.MAX_VALUE else order.quotaRemain.total,
            usedLegacyFallback = false,
            acceptedEpisodeQualities = accepted.mapNotNull { e -> e.quality?.let { e.episodeNum to it } }.toMap(),
        )
        // This id serves as the session's requestId and as the record id that
        // acknowledgeSubmission removes.
        val submissionId = UUID.randomUUID().toString()
        val names = request.episodes.associate { it.episodeNum to it.episodeName }
        // pending is built without tasks first, so that batchTaskQualityLabel can read the
        // session's quality code and label.
        val pending = BatchDownloadSession(
            sessionId = UUID.randomUUID().toString(),
            ownerKey = ownerKey,
            requestId = submissionId,
            videoId = request.videoId,
            playerCode = request.playerCode,
            playerName = request.playerName,
            qualityCode = request.quality.code,
            qualityLabel = request.quality.label,
            submissionKind = request.submissionKind,
            batchId = order.batchId,
            expireAtEpochSeconds = BatchDownloadDebugTimingsKt.batchExpireAtEpochSeconds(
                order.expireAtEpochSeconds,
                nowMillis(),
                BatchDownloadBatchTtlDebug.INSTANCE.currentSeconds,
            ),
            concurrencyLimit = order.concurrencyLimit.coerceAtLeast(1),
            tasks = emptyList(),
            pendingSubmissionRequest = request,
            pendingStartResult = result,
        )
        // Each episode quality from the order wins over the requested one. The pending fields set
        // above mark the session as not yet packaged, so scheduleAvailable skips it.
        val session = pending.copy(
            tasks = accepted.map { e ->
                BatchDownloadTask(
                    episodeNum = e.episodeNum,
                    episodeName = names[e.episodeNum].orEmpty(),
                    qualityCode = e.quality?.code ?: request.quality.code,
                    qualityLabel = batchTaskQualityLabel(e.quality, pending),
                )
            },
        )
        // When nothing was accepted, the result is recorded at once and no session is stored.
        if (session.tasks.isEmpty()) {
            recordSubmission(BatchDownloadSubmissionRecord(submissionId, ownerKey, request, result = result))
        } else {
            // The session is saved before packaging, so recoverInterruptedBatches can find it by
            // its pendingStartResult.
            sessionStore.save(session)
            // Packaging runs in the background; the receipt is returned without waiting for it.
            scope.launch(exceptionHandler) { packageSession(session.sessionId) }
        }
        logger.i { "batchStart ${session.traceSummary()} rejected=${result.rejectedEpisodes}" }
        return Either.Right(BatchDownloadStartReceipt(submissionId, result))
    }

    override fun acknowledgeSubmission(submissionId: String, ownerKey: String) {
        sessionStore.removeSubmission(submissionId, ownerKey)
    }

    override suspend fun replacePendingBatch(episodeNums: List<Int>) {
        pendingBatch.value = episodeNums
        logger.i { "batchPending episodes=$episodeNums" }
    }

    override suspend fun retryClaimedBatchPart(partId: Long): Boolean {
        // An unknown part id returns false.
        val session = sessionStore.sessions().firstOrNull { s -> s.tasks.any { it.partId == partId } } ?: return false
        val task = session.tasks.first { it.partId == partId }
        // An expired batch is expired here, so nothing is rescheduled.
        if (session.isExpiredAt(nowMillis())) {
            expireSession(session)
            return false
        }
        // Read under the mutex, because scheduleAvailable writes activeJobs.
        val running = schedulerMutex.withLock { TaskKey(session.ownerKey, session.sessionId, task.episodeNum) in activeJobs }
        when {
            // The task is already running or waiting, so only a reschedule is needed.
            running || task.canSchedule() -> Unit
            // A claimed task in another state, such as FAILED after a claim, goes back to
            // WAITING_RETRY with its refresh count reset.
            task.credentialClaimed -> sessionStore.update(session.sessionId) {
                it.updateTask(task.episodeNum) { t -> t.copy(status = BatchDownloadTaskStatus.WAITING_RETRY, refreshAttempts = 0) }
            }
            else -> return false
        }
        // true means scheduling was requested, not that the task launched; the limit may still
        // hold it back.
        scheduleAvailable(session.ownerKey)
        return true
    }

    /** 冷启动：把打包到一半的批次打包完，过期的批次收尾，再为当前账号排队。 */
    suspend fun recoverInterruptedBatches() {
        val now = nowMillis()
        for (session in sessionStore.sessions()) {
            when {
                // A session still awaiting packaging is packaged in this pass, not expired.
                session.pendingStartResult != null -> packageSession(session.sessionId)
                session.isExpiredAt(now) -> expireSession(session)
            }
        }
        // Makes submissions reload records that are already in the store.
        submissionChanges.update { it + 1 }
        currentOwner()?.let { scheduleAvailable(it) }
    }

    suspend fun backfillMissingTotalBytes() {
        taskStarter.backfillMissingTotalBytes()
    }

    /** Starts waiting episodes of [ownerKey]'s sessions until the concurrency limit is reached. */
    internal suspend fun scheduleAvailable(ownerKey: String) {
        // Calls for any owner other than the current one are ignored; their sessions wait until
        // that owner is current again.
        if (currentOwner() != ownerKey) return
        // Expired sessions are collected here and expired after the lock is released, which keeps
        // the terminate calls out of the locked section.
        val expired = mutableListOf<BatchDownloadSession>()
        schedulerMutex.withLock {
            val now = nowMillis()
            // Unpackaged sessions are left to packageSession, which calls this method when it is
            // done.
            val sessions = sessionStore.sessions().filter { it.ownerKey == ownerKey && it.pendingStartResult == null }
            val limit = taskLimit(sessions)
            // Counts this owner's keys across all sessions, not only the one being scanned.
            var running = activeJobs.keys.count { it.ownerKey == ownerKey }
            for (session in sessions) {
                if (session.isExpiredAt(now)) {
                    expired += session
                    continue
                }
                for (task in session.tasks) {
                    // break leaves only this session's loop, and each later session breaks at
                    // once. With limit 2 and one job running, only the first schedulable task is
                    // launched.
                    if (running >= limit) break
                    val key = TaskKey(ownerKey, session.sessionId, task.episodeNum)
                    if (!task.canSchedule() || key in activeJobs) continue
                    // The job is registered before the lock is released, so a concurrent call
                    // cannot launch the same key twice.
                    activeJobs[key] = scope.launch(exceptionHandler) {
                        BatchDownloadTaskJob(this@BatchDownloadCoordinator, session, task, ownerKey, key).run()
                    }
                    running++
                }
            }
        }
        expired.forEach { expireSession(it) }
    }

    /** The server's limit of the newest session, lowered to the user's choice; at least 1. */
    private fun taskLimit(sessions: List<BatchDownloadSession>): Int {
        // The last session in store order sets the server limit for all sessions; with no sessions
        // it is 1.
        val server = sessions.lastOrNull()?.concurrencyLimit ?: 1
        val user = maxTaskLimitProvider()
        // Server 3 and user 5 give 3; server 3 and user 0 give 0, which is raised to 1.
        return (if (user != null) minOf(server, user) else server).coerceAtLeast(1)
    }

    /**
     * Runs one episode: credential, download, wait, release. Returns false when there was nothing
     * to run, true once the slot it took is free again.
     */
    internal suspend fun runTask(sessionId: String, episodeNum: Int): Boolean {
        var session = findSession(sessionId) ?: return false
        // A missing or non-schedulable task returns false, because no slot was used.
        var task = session.task(episodeNum)?.takeIf { it.canSchedule() } ?: return false
        val batchId = session.batchId ?: return false
        // Each pass claims one credential and runs one download; the loop repeats only after a
        // source-auth failure while refresh attempts remain.
        while (true) {
            if (session.isExpiredAt(nowMillis())) {
                expireSession(session)
                return true
            }
            // Suspends until the device is online before claiming.
            networkMonitor.isOnline.first { it }
            // null means claimWithRetry already failed the task or expired the session.
            val credential = claimWithRetry(session, task, batchId) ?: return true
            // A reported limit replaces the session's limit. The claimed flag later lets expiry
            // keep the part and lets retryClaimedBatchPart requeue the task; a null from update
            // ends the run.
            session = sessionStore.update(sessionId) { s ->
                s.copy(concurrencyLimit = credential.reportedLimitOrNull() ?: s.concurrencyLimit)
                    .updateTask(episodeNum) { it.copy(status = BatchDownloadTaskStatus.WAITING, credentialClaimed = true) }
            } ?: return true
            task = session.task(episodeNum) ?: return true
            // The credential is released even when the start fails.
            val partId = taskStarter.start(session, task, credential).getOrElse { error ->
                failTask(session, task, failureReason(error))
                release(batchId, episodeNum)
                return true
            }
            session = sessionStore.update(sessionId) { it.updateTask(episodeNum) { t -> t.copy(partId = partId) } } ?: return true
            task = session.task(episodeNum) ?: return true
            // Skipped once an earlier activation reported the episode as cached.
            if (!task.danmakuCached) activateEpisode(session, task)
            val outcome = taskStarter.awaitOutcome(session.videoId, partId)
            // The credential is released before the outcome is judged, so a refresh pass claims a
            // fresh one.
            release(batchId, episodeNum)
            // 下载地址过期（源站拒绝）时免费重取凭证再下
            if (outcome.status == BatchDownloadTaskStatus.FAILED &&
                isCredentialExpiryFailure(outcome.errorMessage) &&
                task.refreshAttempts < maxAttempts
            ) {
                session = sessionStore.update(sessionId) {
                    it.updateTask(episodeNum) { t -> t.copy(refreshAttempts = t.refreshAttempts + 1) }
                } ?: return true
                task = session.task(episodeNum) ?: return true
                continue
            }
            // Any other outcome, FAILED included, is written as it came.
            finishTask(sessionId, episodeNum, outcome.status)
            return true
        }
    }

    private suspend fun claimWithRetry(
        session: BatchDownloadSession,
        task: BatchDownloadTask,
        batchId: String,
    ): BatchDownloadCredential? {
        // Local to the call, so each runTask pass starts with a fresh count.
        var attempt = 0
        while (true) {
            // On success, fold returns the credential from the function; only errors reach the
            // checks below.
            val error = remote.claimCredential(session, batchId, task.episodeNum, task.qualityCode)
                .fold({ it }, { return it })
            logger.w { "batchClaim failed ep=${task.episodeNum} attempt=$attempt error=$error" }
            when {
                // The batch is gone on the server, so the whole session is expired, not just this
                // task.
                error == DownloadError.BatchExpired || error == DownloadError.BatchNotFound -> {
                    expireSession(session)
                    return null
                }
                error == DownloadError.ConcurrencyExceeded || isTransientCredentialFailure(error) || error is DownloadError.NetworkFailed -> {
                    attempt++
                    val cause = if (error == DownloadError.ConcurrencyExceeded) BatchRetryCause.CONCURRENCY else BatchRetryCause.CREDENTIAL
                    // With maxAttempts 5, failures 1 to 4 wait and retry, and the fifth fails the
                    // task, so there are five claims in all.
                    if (attempt >= maxAttempts) {
                        val reason = if (cause == BatchRetryCause.CONCURRENCY) {
                            ConcurrencyExhaustedFailure.message(retryExhaustedFailureMessage(cause))
                        } else {
                            RetryExhaustedFailure.message(retryExhaustedFailureMessage(cause))
                        }
                        failTask(session, task, reason)
                        return null
                    }
                    // Shows WAITING_RETRY during the wait; runTask sets WAITING again after a
                    // successful claim.
                    sessionStore.update(session.sessionId) {
                        it.updateTask(task.episodeNum) { t -> t.copy(status = BatchDownloadTaskStatus.WAITING_RETRY) }
                    }
                    // The delay for this attempt comes from retryPolicy; the task then waits until
                    // the device is online.
                    retryPolicy.awaitRetry(attempt)
                    networkMonitor.isOnline.first { it }
                }
                else -> {
                    // Any other error fails the task without a retry.
                    failTask(session, task, failureReason(error))
                    return null
                }
            }
        }
    }

    // Source-unusable errors get a wrapped message; other errors keep their own message.
    private fun failureReason(error: DownloadError): String = when (error) {
        is DownloadError.InvalidDownloadUrl, DownloadError.SourceUnavailable -> SourceUnusableFailure.message(error.message)
        else -> error.message
    }

    private suspend fun activateEpisode(session: BatchDownloadSession, task: BatchDownloadTask) {
        // A throwing callback counts as not cached, but cancellation is rethrown so the job still
        // cancels.
        val cached = try {
            onEpisodeActivated(EpisodeKey(session.videoId.toString(), session.playerCode, task.episodeName, task.episodeNum))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w(e) { "batchDanmaku failed ep=${task.episodeNum}" }
            false
        }
        if (cached) {
            sessionStore.update(session.sessionId) { it.updateTask(task.episodeNum) { t -> t.copy(danmakuCached = true) } }
        }
    }

    private suspend fun release(batchId: String, episodeNum: Int) {
        // A failed release is only logged, and the run goes on.
        remote.releaseCredential(batchId, episodeNum)
            .onLeft { logger.w { "batchRelease failed batch=$batchId ep=$episodeNum error=$it" } }
    }

    private suspend fun failTask(session: BatchDownloadSession, task: BatchDownloadTask, reason: String) {
        // The part id is read from the store first, because the task passed in may be a copy from
        // before the part id was saved.
        val partId = findSession(session.sessionId)?.task(task.episodeNum)?.partId ?: task.partId
        partId?.let { taskStarter.terminate(it, reason) }
        finishTask(session.sessionId, task.episodeNum, BatchDownloadTaskStatus.FAILED)
    }

    private fun finishTask(sessionId: String, episodeNum: Int, status: BatchDownloadTaskStatus) {
        // The session is removed once every task is COMPLETED or CANCELLED.
        val updated = sessionStore.update(sessionId) { it.updateTask(episodeNum) { t -> t.copy(status = status) } } ?: return
        if (updated.tasks.all { it.status.isFinishedAndRemovable() }) sessionStore.remove(sessionId)
    }

    /** 批次过期：没有保留理由（暂停中或已领凭证）的分片记为过期失败，会话删除。 */
    private suspend fun expireSession(session: BatchDownloadSession) {
        logger.w { "batchExpired ${session.traceSummary()}" }
        for (task in session.tasks) {
            // Terminal tasks and tasks with a keep reason are left untouched.
            if (task.status.isTerminal() || task.expiryKeepReason() != null) continue
            task.partId?.let { taskStarter.terminate(it, BatchExpiredFailure.message()) }
        }
        // The session is removed even when some of its parts were kept.
        sessionStore.remove(session.sessionId)
    }

    /** Waiting parts for every accepted episode, then the submission result for the select page. */
    internal suspend fun packageSession(sessionId: String) {
        val session = findSession(sessionId) ?: return
        // A missing stored request is rebuilt from the session.
        val request = session.pendingSubmissionRequest ?: session.toRequest()
        // No pending result means the session is already packaged.
        val result = session.pendingStartResult ?: return
        var firstError: DownloadError? = null
        for (task in session.tasks) {
            // Parts created by an earlier run are kept, so repackaging does not create them twice.
            if (task.partId != null) continue
            // A failure marks only that task FAILED, and firstError keeps the first error for the
            // record.
            taskStarter.enqueueWaiting(session, task).fold(
                ifLeft = { error ->
                    if (firstError == null) firstError = error
                    sessionStore.update(sessionId) { it.updateTask(task.episodeNum) { t -> t.copy(status = BatchDownloadTaskStatus.FAILED) } }
                },
                ifRight = { partId ->
                    sessionStore.update(sessionId) { it.updateTask(task.episodeNum) { t -> t.copy(partId = partId) } }
                },
            )
        }
        val packaged = findSession(sessionId) ?: return
        val error = firstError
        // The record carries an error only when every task failed; three tasks with one failure
        // still report the start result.
        val record = if (error != null && packaged.tasks.all { it.status == BatchDownloadTaskStatus.FAILED }) {
            BatchDownloadSubmissionRecord(session.requestId, session.ownerKey, request, error = error, errorMessage = error.message)
        } else {
            BatchDownloadSubmissionRecord(session.requestId, session.ownerKey, request, result = result)
        }
        recordSubmission(record)
        // A failed submission drops the session. Otherwise the pending fields are cleared, which
        // lets scheduleAvailable launch its tasks.
        if (record.error != null) {
            sessionStore.remove(sessionId)
        } else {
            sessionStore.update(sessionId) { it.copy(pendingSubmissionRequest = null, pendingStartResult = null) }
        }
        scheduleAvailable(session.ownerKey)
    }

    private fun recordSubmission(record: BatchDownloadSubmissionRecord) {
        // Saving and then bumping the counter makes submissions reload and emit the record.
        sessionStore.saveSubmission(record)
        submissionChanges.update { it + 1 }
    }

    private fun findSession(sessionId: String): BatchDownloadSession? =
        sessionStore.sessions().firstOrNull { it.sessionId == sessionId }

    private fun BatchDownloadSession.task(episodeNum: Int): BatchDownloadTask? =
        tasks.firstOrNull { it.episodeNum == episodeNum }

    private companion object {
        const val DEFAULT_MAX_ATTEMPTS = 5
    }
}
