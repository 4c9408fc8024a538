/*
 * Turns player callbacks into diagnostic reports tied to sessions that open lazily. Error,
 * early-EOS and finish calls look up the session for their attempt epoch and key, and open a new
 * one when these differ. All state is changed under one lock, and report is called only after the
 * lock is released. Ad-gate results and line-switch marks wait in fields until the next session
 * opens, which copies them into its extra map and clears them.
 */
package com.yy.myuko.shared.presentation.screen.episode.diagnostic

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticContext
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticEventType
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticFailedResourceKind
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticReport
import kotlinx.datetime.Clock

/**
 * 详情页的播放诊断会话：一次播放尝试（播放尝试代数 + [toPlaybackDiagnosticSessionKey] 会话键）是一个会话，
 * 其错误、提前结束（EOS 未到片尾）与会话结束各上报一条诊断事件；会话内只报第一个错误。
 * 详情页广告闸的结果与等待时长、换线记在随后开的会话上。
 * 事件所属的视频与线路取自 [currentContext]，为 null（页面还没有选集）时不上报。
 */
class PlaybackDiagnosticCoordinator(
    private val currentContext: () -> PlaybackDiagnosticContext?,
    private val report: (PlaybackDiagnosticReport) -> Unit,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // The context, start time and pending ad-gate wait are fixed when the session opens, so later
    // changes to those sources do not alter events already tied to it.
    private class Session(
        val playbackEpoch: Long,
        val sessionKey: String,
        val sessionId: String,
        val context: PlaybackDiagnosticContext,
        val startedAtMs: Long,
        val extra: Map<String, String>,
        val adGateWaitMs: Long?,
    ) {
        /**
         * The first error or early EOS sets this under the lock; after that, both calls return
         * without reporting.
         */
        var errorReported = false
    }

    private val lock = Any()
    private var session: Session? = null
    // This counter goes up for each opened session and is appended to the session's id, so
    // reopening the same video, key and epoch still gives a distinct id.
    private var sessionSeq = 0L
    // This is non-null only between pageAdGateStarted and pageAdGateFinished; a finish without a
    // start is ignored.
    private var adGateStartedAtMs: Long? = null
    private var adGateOutcome: String? = null
    private var adGateWaitMs: Long? = null
    private var lineSwitch: String? = null

    /** 换线：当前会话结束，下一个会话记下换线来源（用户点选或自动）。 */
    fun lineSwitched(userInitiated: Boolean) {
        // The mark is set even when no session is open, so the next session still records it; the
        // ended session is reported after the lock is released.
        val ended = synchronized(lock) {
            lineSwitch = if (userInitiated) "user" else "auto"
            session.also { session = null }
        }
        ended?.let { reportSessionEnd(it, "line_switch") }
    }

    /** 详情页广告闸开始等待。 */
    fun pageAdGateStarted() {
        // Restarting clears any earlier outcome and wait that no session has taken yet.
        synchronized(lock) {
            adGateStartedAtMs = nowMillis()
            adGateOutcome = null
            adGateWaitMs = null
        }
    }

    /** 详情页广告闸收尾：[outcome] 为结果标签；未给 [waitMs] 时按开始以来的时长计。 */
    fun pageAdGateFinished(outcome: String, waitMs: Long? = null) {
        synchronized(lock) {
            val startedAt = adGateStartedAtMs ?: return
            adGateStartedAtMs = null
            adGateOutcome = outcome
            // For example, a start at 1000 and a finish at 1350 with no waitMs give 350; a clock
            // that steps back gives 0 instead of a negative wait.
            adGateWaitMs = waitMs ?: (nowMillis() - startedAt).coerceAtLeast(0L)
        }
        log.i { "event=page_ad_gate_finished outcome=$outcome waitMs=$adGateWaitMs" }
    }

    /** 播放出错：会话内第一个错误上报一条 Error 事件。 */
    fun playbackError(
        playbackAttemptEpoch: Long,
        playbackSessionKey: String,
        code: String?,
        message: String?,
        httpStatusCode: Int?,
        causeClass: String?,
        failedResourceKind: PlaybackDiagnosticFailedResourceKind?,
        failedResourceUrl: String?,
        requestAttempt: Int?,
        requestDurationMs: Long?,
        requestTtfbMs: Long?,
        requestBytesLoaded: Long?,
        mediaStartTimeMs: Long?,
        mediaEndTimeMs: Long?,
        trackBitrateBps: Long?,
        trackWidth: Int?,
        trackHeight: Int?,
        cdnRequestId: String?,
        clientRequestId: String?,
    ) {
        val current = synchronized(lock) {
            // This may open a new session when the epoch or key differs from the current one, and
            // the old session is replaced without its own SessionEnd event. The error flag is
            // claimed inside the lock, so two concurrent errors report only one.
            sessionFor(playbackAttemptEpoch, playbackSessionKey)?.takeUnless { it.errorReported }?.also { it.errorReported = true }
        } ?: return
        // mediaHost keeps only the host of the failed URL, and clientRequestId is added to extra
        // only when present.
        report(
            base(current, PlaybackDiagnosticEventType.Error).copy(
                errorCode = code,
                errorMessage = message,
                httpStatusCode = httpStatusCode,
                errorCauseClass = causeClass,
                failedResourceKind = failedResourceKind,
                failedResourceUrl = failedResourceUrl,
                mediaHost = failedResourceUrl?.toDiagnosticHostOrNull(),
                requestAttempt = requestAttempt,
                requestDurationMs = requestDurationMs,
                requestTtfbMs = requestTtfbMs,
                requestBytesLoaded = requestBytesLoaded,
                mediaStartTimeMs = mediaStartTimeMs,
                mediaEndTimeMs = mediaEndTimeMs,
                trackBitrateBps = trackBitrateBps,
                trackWidth = trackWidth,
                trackHeight = trackHeight,
                cdnRequestId = cdnRequestId,
                extra = current.extra + listOfNotNull(clientRequestId?.let { "clientRequestId" to it }),
            ),
        )
    }

    /** 播放器报结束但没到片尾：上报一条带位置与时长的 Error 事件（early_eos）。 */
    fun earlyEos(playbackEpoch: Long, playbackSessionKey: String, positionMs: Long, durationMs: Long) {
        // This shares errorReported with playbackError, so an early EOS after an error, or an
        // error after an early EOS, is dropped.
        val current = synchronized(lock) {
            sessionFor(playbackEpoch, playbackSessionKey)?.takeUnless { it.errorReported }?.also { it.errorReported = true }
        } ?: return
        report(
            base(current, PlaybackDiagnosticEventType.Error).copy(
                errorCode = "early_eos",
                positionMs = positionMs,
                extra = current.extra + ("durationMs" to durationMs.toString()),
            ),
        )
    }

    /** 本次播放结束：上报 SessionEnd 并关闭会话；当前已是另一次播放的会话时不动它。 */
    fun finishSession(playbackEpoch: Long, expectedSession: String) {
        val ended = synchronized(lock) {
            val current = session
            // Returning here leaves a newer attempt's session open; when no session exists at all,
            // the call goes on.
            if (current != null && (current.playbackEpoch != playbackEpoch || current.sessionKey != expectedSession)) return
            // With no open session, sessionFor opens one only for this end event, which also uses
            // up the pending line-switch and ad-gate marks; without a context nothing is reported.
            sessionFor(playbackEpoch, expectedSession)?.also { session = null }
        } ?: return
        reportSessionEnd(ended, "finished")
    }

    /** 取（或开）这次播放尝试的会话；换了尝试或会话键即开新会话。须在 [lock] 内调用。 */
    private fun sessionFor(playbackEpoch: Long, sessionKey: String): Session? {
        session?.takeIf { it.playbackEpoch == playbackEpoch && it.sessionKey == sessionKey }?.let { return it }
        // Without a context no session opens, and the pending marks stay for a later call.
        val context = currentContext() ?: return null
        val extra = buildMap {
            lineSwitch?.let { put("lineSwitch", it) }
            adGateOutcome?.let { put("pageAdGate", it) }
        }
        // For example, video v1, key k, epoch 5 and sequence number 3 give the id v1:k:5:3.
        val opened = Session(
            playbackEpoch = playbackEpoch,
            sessionKey = sessionKey,
            sessionId = "${context.videoId}:$sessionKey:$playbackEpoch:${++sessionSeq}",
            context = context,
            startedAtMs = nowMillis(),
            extra = extra,
            adGateWaitMs = adGateWaitMs,
        )
        lineSwitch = null
        adGateOutcome = null
        adGateWaitMs = null
        session = opened
        return opened
    }

    // Adds endReason to the session's extra; both callers invoke it outside the lock.
    private fun reportSessionEnd(ended: Session, reason: String) {
        report(
            base(ended, PlaybackDiagnosticEventType.SessionEnd).copy(
                sessionEnd = true,
                extra = ended.extra + ("endReason" to reason),
            ),
        )
    }

    private fun base(session: Session, type: PlaybackDiagnosticEventType): PlaybackDiagnosticReport {
        // sessionAgeMs is measured from this clock read and never goes below 0.
        val now = nowMillis()
        return PlaybackDiagnosticReport(
            eventType = type,
            reportedAt = now,
            sessionId = session.sessionId,
            context = session.context,
            sessionAgeMs = (now - session.startedAtMs).coerceAtLeast(0L),
            adGateWaitMs = session.adGateWaitMs,
            extra = session.extra,
        )
    }

    companion object {
        private val log = logger("PlaybackDiagnostic")
    }
}
