/*
 * Keeps batch download sessions and submission records in two in-memory maps guarded by one lock,
 * and mirrors both into a single JSON string in a platform Settings store. At construction both
 * maps are filled by decoding that same stored string, once for sessions and once for submissions.
 * If decoding fails, that map starts empty and a warning is logged. Every mutating call changes
 * its map under the lock and then rewrites the whole snapshot from both maps. The nested
 * Persisted* classes are the serialized form, and the top-level extension functions convert
 * between them and the domain models, mapping enums and error subtypes by name with fallbacks.
 */
package com.yy.myuko.shared.data.download.local

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.russhwolf.settings.Settings
import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings.PersistedDownloadError
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings.PersistedEpisode
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings.PersistedEpisodeQuality
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings.PersistedRejection
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings.PersistedRequest
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings.PersistedResult
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings.PersistedSession
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings.PersistedSubmission
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings.PersistedTask
import com.yy.myuko.shared.domain.download.BatchDownloadSessionStore
import com.yy.myuko.shared.domain.download.BatchDownloadSubmissionRecord
import com.yy.myuko.shared.domain.download.model.BatchDownloadSession
import com.yy.myuko.shared.domain.download.model.BatchDownloadTask
import com.yy.myuko.shared.domain.download.model.BatchDownloadTaskStatus
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchDownloadEpisode
import com.yy.myuko.shared.domain.download.model.BatchDownloadStartResult
import com.yy.myuko.shared.domain.download.model.BatchEpisodeReason
import com.yy.myuko.shared.domain.download.model.DownloadSubmissionKind
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 基于 multiplatform-settings 的批量下载会话持久化实现。
 *
 * @param settingsFactory 平台 Settings 工厂。
 */
class BatchDownloadSessionSettings(
    settingsFactory: Settings.Factory,
) : BatchDownloadSessionStore {
    private val logger = thisLogger()
    /**
     * All state lives under one key in this named Settings instance, so sessions and submissions
     * are always written together.
     */
    private val settings = settingsFactory.create(name = "batchDownloadSessions")
    /**
     * Guards both maps and every Settings write. persistLocked relies on the caller already
     * holding it.
     */
    private val lock = Any()
    /**
     * Property initializers run in declaration order, so settings and logger must stay above this
     * line because readPersistedState uses them. associateBy keeps the last entry for a repeated
     * sessionId, so duplicates in the snapshot collapse to one.
     */
    private val sessionsById =
        readPersistedState()
            .associateBy { session -> session.sessionId }
            .toMutableMap()
    /**
     * Filled from the same stored string as sessionsById, parsed a second time. A duplicated
     * submissionId also keeps only its last record.
     */
    private val submissionsById =
        readPersistedSubmissions()
            .associateBy { submission -> submission.submissionId }
            .toMutableMap()

    /**
     * Copies the values under the lock, so callers get a stable list while other threads keep
     * mutating. The order is insertion order, and re-saving an existing id keeps its original
     * position.
     */
    override fun sessions(): List<BatchDownloadSession> =
        synchronized(lock) {
            sessionsById.values.toList()
        }

    /**
     * Same snapshot-copy rule as sessions(), applied to submission records.
     */
    override fun pendingSubmissions(): List<BatchDownloadSubmissionRecord> =
        synchronized(lock) {
            submissionsById.values.toList()
        }

    /**
     * Upsert by submissionId: a record with the same id is replaced whatever its ownerKey, and the
     * snapshot is rewritten.
     */
    override fun saveSubmission(submission: BatchDownloadSubmissionRecord) {
        synchronized(lock) {
            submissionsById[submission.submissionId] = submission
            persistLocked()
        }
    }

    /**
     * Removes only when the stored record belongs to the given owner, so one owner cannot drop
     * another's record.
     */
    override fun removeSubmission(
        submissionId: String,
        ownerKey: String,
    ) {
        synchronized(lock) {
            val record = submissionsById[submissionId]
            // For an unknown id the record is null and null never equals the non-null ownerKey, so
            // nothing is removed or written. A record stored with ownerKey "a" and removed with
            // "b" also stays.
            if (record?.ownerKey == ownerKey) {
                submissionsById.remove(submissionId)
                persistLocked()
            }
        }
    }

    /**
     * Upsert by sessionId with an unconditional rewrite of the snapshot.
     */
    override fun save(session: BatchDownloadSession) {
        synchronized(lock) {
            sessionsById[session.sessionId] = session
            persistLocked()
        }
    }

    /**
     * Read-modify-write done as one step under the lock. transform runs while the lock is held, so
     * other store callers wait until it returns.
     */
    override fun update(
        sessionId: String,
        transform: (BatchDownloadSession) -> BatchDownloadSession,
    ): BatchDownloadSession? =
        synchronized(lock) {
            // When the id is absent, transform is not invoked, nothing is written, and the caller
            // gets null.
            val current = sessionsById[sessionId] ?: return@synchronized null
            // If transform throws, the map and the stored snapshot are left unchanged because the
            // assignment and persist below never run.
            val updated = transform(current)
            sessionsById[sessionId] = updated
            persistLocked()
            updated
        }

    override fun remove(sessionId: String) {
        synchronized(lock) {
            // Writes only when a session was actually removed, so removing an unknown id costs no
            // write.
            if (sessionsById.remove(sessionId) != null) {
                persistLocked()
            }
        }
    }

    /**
     * Must be called with lock held. It serializes both maps completely on every call, so the cost
     * of each write grows with the number of sessions, tasks and submissions.
     */
    private fun persistLocked() {
        val root =
            PersistedSessions(
                sessions = sessionsById.values.map { it.toPersisted() },
                submissions =
                    submissionsById.values.map { submission ->
                        submission.toPersisted()
                    },
            )
        settings.putString(KEY_SESSIONS, json.encodeToString(root))
    }

    /**
     * A missing key means nothing was saved yet and yields an empty list. A snapshot that cannot
     * be decoded is logged and also yields an empty list, and the raw string is not touched here.
     */
    private fun readPersistedState(): List<BatchDownloadSession> {
        val raw = settings.getStringOrNull(KEY_SESSIONS) ?: return emptyList()
        return runCatching {
            json.decodeFromString<PersistedSessions>(raw).sessions.map { it.toDomain() }
        }.onFailure { error ->
            settings.putString(KEY_SESSIONS_UNREADABLE, raw)
            logger.w(error) {
                "读取批量下载会话失败，保留原始快照并等待后续版本恢复"
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Parses the stored string independently of readPersistedState and reads only its submissions
     * half. Failures are handled the same way, with an empty list and a warning.
     */
    private fun readPersistedSubmissions(): List<BatchDownloadSubmissionRecord> {
        val raw = settings.getStringOrNull(KEY_SESSIONS) ?: return emptyList()
        return runCatching {
            json.decodeFromString<PersistedSessions>(raw).submissions.map { it.toDomain() }
        }.onFailure { error ->
            logger.w(error) {
                "读取批量下载回执失败，等待后续版本恢复"
            }
        }.getOrDefault(emptyList())
    }

    private companion object {
        /**
         * Key of the single JSON snapshot holding both sessions and submissions.
         */
        private const val KEY_SESSIONS = "sessionsV1"

        /**
         * Copy of a stored snapshot that could not be decoded at startup, kept apart from
         * KEY_SESSIONS so later writes do not replace it.
         */
        private const val KEY_SESSIONS_UNREADABLE = "sessionsV1Unreadable"
        private val json =
            Json {
                // Fields in the stored JSON that these classes lack are skipped instead of failing
                // the whole decode. Fields missing from the JSON take the defaults declared below.
                ignoreUnknownKeys = true
            }
    }

    /**
     * Root of the stored JSON. The empty-list defaults let a snapshot without one of the two
     * arrays still decode.
     */
    @Serializable
    internal data class PersistedSessions(
        val sessions: List<PersistedSession> = emptyList(),
        val submissions: List<PersistedSubmission> = emptyList(),
    )

    /**
     * Serialized session. submissionKind is stored as the enum constant name. The defaults fill
     * any field absent from the stored JSON, for example concurrencyLimit 1 and
     * expireAtEpochSeconds 0.
     */
    @Serializable
    internal data class PersistedSession(
        val sessionId: String,
        val ownerKey: String,
        val requestId: String,
        val videoId: Long,
        val playerCode: String,
        val playerName: String,
        val qualityCode: String,
        val qualityLabel: String = "",
        val submissionKind: String = "BATCH",
        val batchId: String? = null,
        val expireAtEpochSeconds: Long = 0L,
        val concurrencyLimit: Int = 1,
        val tasks: List<PersistedTask> = emptyList(),
        val pendingSubmissionRequest: PersistedRequest? = null,
        val pendingStartResult: PersistedResult? = null,
    )

    /**
     * Serialized submission record. A record decoded without ownerKey gets "", so removeSubmission
     * only removes it when called with an empty ownerKey.
     */
    @Serializable
    internal data class PersistedSubmission(
        val submissionId: String,
        val ownerKey: String = "",
        val request: PersistedRequest,
        val result: PersistedResult? = null,
        val error: PersistedDownloadError? = null,
        val errorMessage: String? = null,
    )

    /**
     * Serialized task. status holds the enum constant name, and a missing value becomes "WAITING".
     * credentialClaimed stays nullable, so absent, true and false remain distinct.
     */
    @Serializable
    internal data class PersistedTask(
        val episodeNum: Int,
        val episodeName: String,
        val qualityCode: String = "",
        val qualityLabel: String = "",
        val status: String = "WAITING",
        val partId: Long? = null,
        val credentialClaimed: Boolean? = null,
        val refreshAttempts: Int = 0,
        val danmakuCached: Boolean = false,
    )

    /**
     * Serialized submission request. submissionKind is stored by name, like the session's.
     */
    @Serializable
    internal data class PersistedRequest(
        val videoId: Long,
        val playerCode: String,
        val playerName: String,
        val qualityCode: String,
        val submissionKind: String = "BATCH",
        val episodes: List<PersistedEpisode> = emptyList(),
    )

    /**
     * Episode number and name, as carried inside a persisted request.
     */
    @Serializable
    internal data class PersistedEpisode(
        val episodeNum: Int,
        val episodeName: String,
    )

    /**
     * Serialized submission result. Rejections and per-episode qualities are kept as small
     * records, not as domain types.
     */
    @Serializable
    internal data class PersistedResult(
        val batchId: String? = null,
        val acceptedEpisodes: List<Int> = emptyList(),
        val rejectedEpisodes: List<PersistedRejection> = emptyList(),
        val acceptedEpisodeQualities: List<PersistedEpisodeQuality> = emptyList(),
        val remaining: Int = 0,
        val usedLegacyFallback: Boolean = false,
    )

    @Serializable
    internal data class PersistedEpisodeQuality(
        val episodeNum: Int,
        val qualityCode: String,
    )

    @Serializable
    internal data class PersistedRejection(
        val episodeNum: Int,
        val reason: String,
    )

    @Serializable
    internal data class PersistedDownloadError(
        val type: String,
        val message: String,
        val reason: String? = null,
        val required: Long? = null,
        val available: Long? = null,
        val httpCode: Int? = null,
        val httpBody: String? = null,
    )
}

/**
 * An unrecognized submissionKind name falls back to BATCH, so a stored "FOO" is read back as BATCH
 * and does not fail the load.
 */
private fun PersistedSession.toDomain(): BatchDownloadSession =
    BatchDownloadSession(
        sessionId = sessionId,
        ownerKey = ownerKey,
        requestId = requestId,
        videoId = videoId,
        playerCode = playerCode,
        playerName = playerName,
        qualityCode = qualityCode,
        qualityLabel = qualityLabel,
        submissionKind =
            DownloadSubmissionKind.entries.firstOrNull { it.name == submissionKind }
                ?: DownloadSubmissionKind.BATCH,
        batchId = batchId,
        expireAtEpochSeconds = expireAtEpochSeconds,
        tasks = tasks.map { it.toDomain() },
        concurrencyLimit = concurrencyLimit,
        pendingSubmissionRequest = pendingSubmissionRequest?.toDomain(),
        pendingStartResult = pendingStartResult?.toDomain(),
    )

/**
 * Enums are written by constant name, so renaming a constant makes previously stored values fall
 * back to the defaults on the next read.
 */
private fun BatchDownloadSession.toPersisted(): PersistedSession =
    PersistedSession(
        sessionId = sessionId,
        ownerKey = ownerKey,
        requestId = requestId,
        videoId = videoId,
        playerCode = playerCode,
        playerName = playerName,
        qualityCode = qualityCode,
        qualityLabel = qualityLabel,
        submissionKind = submissionKind.name,
        batchId = batchId,
        expireAtEpochSeconds = expireAtEpochSeconds,
        concurrencyLimit = concurrencyLimit,
        tasks = tasks.map { it.toPersisted() },
        pendingSubmissionRequest = pendingSubmissionRequest?.toPersisted(),
        pendingStartResult = pendingStartResult?.toPersisted(),
    )

/**
 * Converts field by field. Optional result and error stay null when absent.
 */
private fun BatchDownloadSubmissionRecord.toPersisted(): PersistedSubmission =
    PersistedSubmission(
        submissionId = submissionId,
        ownerKey = ownerKey,
        request = request.toPersisted(),
        result = result?.toPersisted(),
        error = error?.toPersisted(),
        errorMessage = errorMessage,
    )

/**
 * Inverse of the conversion above. The ownerKey comes through as stored, including the "" default.
 */
private fun PersistedSubmission.toDomain(): BatchDownloadSubmissionRecord =
    BatchDownloadSubmissionRecord(
        submissionId = submissionId,
        ownerKey = ownerKey,
        request = request.toDomain(),
        result = result?.toDomain(),
        error = error?.toDomain(),
        errorMessage = errorMessage,
    )

/**
 * Task status is stored by its constant name, and the other fields are copied unchanged.
 */
private fun BatchDownloadTask.toPersisted(): PersistedTask =
    PersistedTask(
        episodeNum = episodeNum,
        episodeName = episodeName,
        qualityCode = qualityCode,
        qualityLabel = qualityLabel,
        status = status.name,
        partId = partId,
        credentialClaimed = credentialClaimed,
        refreshAttempts = refreshAttempts,
        danmakuCached = danmakuCached,
    )

/**
 * An unrecognized status name becomes WAITING, so a task with an unknown stored status is read
 * back as waiting.
 */
private fun PersistedTask.toDomain(): BatchDownloadTask =
    BatchDownloadTask(
        episodeNum = episodeNum,
        episodeName = episodeName,
        qualityCode = qualityCode,
        qualityLabel = qualityLabel,
        status =
            BatchDownloadTaskStatus.entries.firstOrNull { it.name == status }
                ?: BatchDownloadTaskStatus.WAITING,
        partId = partId,
        // Snapshots written before the flag existed count a task holding a part as claimed.
        credentialClaimed = credentialClaimed ?: (partId != null),
        refreshAttempts = refreshAttempts,
        danmakuCached = danmakuCached,
    )

/**
 * Episodes are flattened to plain number/name pairs.
 */
private fun BatchDownloadRequest.toPersisted(): PersistedRequest =
    PersistedRequest(
        videoId = videoId,
        playerCode = playerCode,
        playerName = playerName,
        qualityCode = quality.code,
        submissionKind = submissionKind.name,
        episodes = episodes.map { PersistedEpisode(it.episodeNum, it.episodeName) },
    )

/**
 * Unknown submissionKind names fall back to BATCH, as in the session conversion.
 */
private fun PersistedRequest.toDomain(): BatchDownloadRequest =
    BatchDownloadRequest(
        videoId = videoId,
        playerCode = playerCode,
        playerName = playerName,
        quality = VideoQuality(qualityCode),
        submissionKind =
            DownloadSubmissionKind.entries.firstOrNull { it.name == submissionKind }
                ?: DownloadSubmissionKind.BATCH,
        episodes =
            episodes.map { episode ->
                BatchDownloadEpisode(
                    episodeNum = episode.episodeNum,
                    episodeName = episode.episodeName,
                )
            },
    )

/**
 * Copies every field. Rejections and episode qualities are rebuilt as persisted records one by
 * one.
 */
private fun BatchDownloadStartResult.toPersisted(): PersistedResult =
    PersistedResult(
        batchId = batchId,
        acceptedEpisodes = acceptedEpisodes,
        rejectedEpisodes =
            rejectedEpisodes.map { (episodeNum, reason) ->
                PersistedRejection(episodeNum = episodeNum, reason = reason.name)
            },
        acceptedEpisodeQualities =
            acceptedEpisodeQualities.map { (episodeNum, quality) ->
                PersistedEpisodeQuality(
                    episodeNum = episodeNum,
                    qualityCode = quality.code,
                )
            },
        remaining = remaining,
        usedLegacyFallback = usedLegacyFallback,
    )

/**
 * Field-for-field inverse of the persisted result conversion.
 */
private fun PersistedResult.toDomain(): BatchDownloadStartResult =
    BatchDownloadStartResult(
        batchId = batchId,
        acceptedEpisodes = acceptedEpisodes,
        rejectedEpisodes = rejectedEpisodes.associate { rejection ->
            rejection.episodeNum to
                (BatchEpisodeReason.entries.firstOrNull { it.name == rejection.reason } ?: BatchEpisodeReason.UNKNOWN)
        },
        acceptedEpisodeQualities =
            acceptedEpisodeQualities.associate { it.episodeNum to VideoQuality(it.qualityCode) },
        remaining = remaining,
        usedLegacyFallback = usedLegacyFallback,
    )

private fun DownloadError.toPersisted(): PersistedDownloadError =
    when (this) {
        is DownloadError.StorageInsufficient ->
            PersistedDownloadError(
                type = "StorageInsufficient",
                message = message,
                required = required,
                available = available,
            )

        is DownloadError.InvalidDownloadUrl ->
            PersistedDownloadError("InvalidDownloadUrl", message, reason = detail)

        is DownloadError.StartDownloadFailed ->
            PersistedDownloadError("StartDownloadFailed", message, reason = reason)

        is DownloadError.NetworkFailed ->
            PersistedDownloadError("NetworkFailed", message, reason = reason)

        // A wrapped GenericError is kept by its message only.
        is DownloadError.Generic ->
            PersistedDownloadError("Generic", message)

        else ->
            PersistedDownloadError(this::class.simpleName.orEmpty(), message)
    }

private fun PersistedDownloadError.toDomain(): DownloadError =
    when (type) {
        "StorageInsufficient" -> DownloadError.StorageInsufficient(required = required ?: 0L, available = available ?: 0L)
        "VipRequired" -> DownloadError.VipRequired
        "QuotaExhausted" -> DownloadError.QuotaExhausted
        "ConcurrencyExceeded" -> DownloadError.ConcurrencyExceeded
        "BatchNotFound" -> DownloadError.BatchNotFound
        "BatchExpired" -> DownloadError.BatchExpired
        "BatchUnavailable" -> DownloadError.BatchUnavailable
        "DuplicateSubmit" -> DownloadError.DuplicateSubmit
        "CredentialInvalid" -> DownloadError.CredentialInvalid
        "UserNotLoggedIn" -> DownloadError.UserNotLoggedIn
        "SourceUnavailable" -> DownloadError.SourceUnavailable
        "InvalidDownloadUrl" -> DownloadError.InvalidDownloadUrl(reason.orEmpty())
        "RetryFailed" -> DownloadError.RetryFailed
        "NetworkFailed" -> DownloadError.NetworkFailed(reason.orEmpty())
        "StartDownloadFailed" -> DownloadError.StartDownloadFailed(reason.orEmpty())
        // Unknown types and Generic errors come back as a start failure carrying the stored message.
        else -> DownloadError.StartDownloadFailed(message)
    }
