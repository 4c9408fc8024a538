/*
 * Keeps at most one background fetch of a play source, keyed by video, line, episode and account
 * session, so that a later take for the same key can reuse a recent remote result. prefetch builds
 * a lazy job, swaps its entry into the atomic current slot, cancels the entry it replaced, and
 * then starts the job. The job writes Ok, LocalReady or Fail into its entry only while that entry
 * is still current. take checks the key, waits up to inflightWaitMs for a running job, clears the
 * slot, and returns the source only for a fresh Ok whose exchange token is still valid. cancel
 * empties the slot from outside.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * A non-null skipReason means prefetching is not allowed right now; it is checked both when
 * prefetching and when taking. maxAgeMs limits the age of an Ok result, measured on timeSource
 * from the moment the fetch finished.
 */
internal class QualitiesPrefetcher(
    private val scope: CoroutineScope,
    private val skipReason: () -> String?,
    private val accountSession: () -> AccountSessionSnapshot,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val maxAgeMs: Long = 40_000L,
    private val inflightWaitMs: Long = 5_000L,
    private val nowEpochMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val log: (String) -> Unit = { episodePerfLogger.i(it) },
) : QualitiesPrefetchPort {
    // Entries are compared by identity, so a job that has been replaced by a newer entry can see
    // that it no longer owns the slot and discard its result.
    private val current = atomic<Entry?>(null)

    /** 单飞实体：至多同时一个有效条目；[outcome] 在 job 正常跑完时写入。 */
    class Entry(val key: QualitiesPrefetchKey) {
        // Assigned before the entry is published to current, so readers of current always see it
        // initialised.
        lateinit var job: Job
        // Stays null if the job was cancelled or replaced before it finished, and take reads null
        // as a cancellation.
        val outcome: AtomicRef<Outcome?> = atomic(null)
    }

    sealed interface Outcome {
        /**
         * readyAt is marked when the fetch returns, so the TTL counts from completion and not from
         * launch.
         */
        class Ok(val source: PreparedPlaySource.Remote, val readyAt: TimeMark) : Outcome

        data object LocalReady : Outcome

        data object Fail : Outcome
    }

    override fun prefetch(
        videoId: String,
        selection: EpisodeSelection,
        fetch: suspend () -> Either<PlaybackError, PreparedPlaySource>,
    ) {
        val key = keyOf(videoId, selection)
        val ep = selection.episodeNum
        // 幂等：同 key 且在途 / Ok 未过期不重建；非 Ok 终态（LocalReady/Fail/取消）允许重试。
        current.value?.let { cur ->
            if (cur.key == key && isUsable(cur)) {
                log("event=qualities_prefetch videoId=$videoId ep=$ep result=skip(duplicate)")
                return
            }
        }
        val skip = skipReason()
        if (skip != null) {
            // Not eligible: any running prefetch is cancelled too, even one for a different key.
            cancel("superseded")
            log("event=qualities_prefetch videoId=$videoId ep=$ep result=skip($skip)")
            return
        }

        val entry = Entry(key)
        entry.job =
            scope.launch(start = CoroutineStart.LAZY) {
                val mark = timeSource.markNow()
                val result =
                    try {
                        fetch()
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so it is not recorded as Fail; the outcome
                        // stays null.
                        throw e
                    } catch (e: Throwable) {
                        // A job that has been replaced or cancelled writes nothing and logs
                        // nothing.
                        if (isActive && current.value === entry) {
                            entry.outcome.value = Outcome.Fail
                            log(
                                "event=qualities_prefetch videoId=$videoId ep=$ep " +
                                    "result=fail(${e::class.simpleName}) costMs=${mark.elapsedNow().inWholeMilliseconds}",
                            )
                        }
                        return@launch
                    }
                if (!isActive || current.value != entry) return@launch
                val costMs = mark.elapsedNow().inWholeMilliseconds
                when (result) {
                    is Either.Right -> {
                        when (val src = result.value) {
                            is PreparedPlaySource.Remote -> {
                                entry.outcome.value = Outcome.Ok(src, timeSource.markNow())
                                log("event=qualities_prefetch videoId=$videoId ep=$ep result=ok costMs=$costMs")
                            }
                            else -> {
                                // Any source that is not Remote counts as LocalReady, and take
                                // never hands it out.
                                entry.outcome.value = Outcome.LocalReady
                                log("event=qualities_prefetch videoId=$videoId ep=$ep result=skip(local_ready) costMs=$costMs")
                            }
                        }
                    }
                    is Either.Left -> {
                        entry.outcome.value = Outcome.Fail
                        log(
                            "event=qualities_prefetch videoId=$videoId ep=$ep " +
                                "result=fail(${result.value::class.simpleName}) costMs=$costMs",
                        )
                    }
                }
            }
        // 单飞：换 key 即 cancel 上一条。
        current.getAndSet(entry)?.job?.cancel()
        log("event=qualities_prefetch videoId=$videoId ep=$ep result=start")
        // Started only after the entry is published, which gives the ordering the LAZY start
        // relies on.
        entry.job.start()
    }

    override suspend fun take(
        videoId: String,
        selection: EpisodeSelection,
    ): PreparedPlaySource.Remote? {
        val ep = selection.episodeNum
        val entry = current.value
        if (entry == null) {
            // An age of -1 in miss logs means there is no Ok timestamp to report.
            logMiss(videoId, ep, -1, "none")
            return null
        }
        val key = keyOf(videoId, selection)
        if (entry.key != key) {
            // compareAndSet avoids clearing a newer entry that another prefetch may have installed
            // meanwhile, but the mismatched entry's job is cancelled either way.
            current.compareAndSet(entry, null)
            entry.job.cancel()
            // Checks run in a fixed order: account, then video, then line. Any other difference,
            // such as episode name or number, reports episode_changed. For example, the same video
            // under a different account reports account_changed.
            val reason =
                when {
                    // 注销/换号：key 带账号隔离，跨账号绝不交用旧号预取。
                    entry.key.accountSession != key.accountSession -> "account_changed"
                    entry.key.videoId != key.videoId -> "video_changed"
                    entry.key.playerCode != key.playerCode -> "line_changed"
                    else -> "episode_changed"
                }
            logMiss(videoId, ep, ageMs(entry), reason)
            return null
        }

        var skip = skipReason()
        if (skip != null) {
            current.compareAndSet(entry, null)
            entry.job.cancel()
            logMiss(videoId, ep, ageMs(entry), "not_eligible($skip)")
            return null
        }

        // inflight：短等底层 job 收敛（成功/失败/取消都按 job 完成计）。
        val joined = !entry.job.isCompleted
        val timedOut =
            try {
                // withTimeoutOrNull returns null on timeout, and the extra isCompleted check keeps
                // a job that finished right at the deadline from counting as timed out. With
                // inflightWaitMs at 5000 and a fetch needing 6000 ms, timedOut is true.
                withTimeoutOrNull(inflightWaitMs) { entry.job.join() } == null && !entry.job.isCompleted
            } catch (e: CancellationException) {
                // 调用方被取消：连同预取一并收掉。
                current.compareAndSet(entry, null)
                entry.job.cancel()
                throw e
            }
        // 拿到结论后原子收房，下一轮 prefetch 不再撞幽灵在途。
        current.compareAndSet(entry, null)

        if (timedOut) {
            entry.job.cancel() // 等待到顶：fail-closed。
            logMiss(videoId, ep, -1, "inflight_timeout")
            return null
        }
        // 等待期间被外部 cancel：无终值，走 fail-closed。
        val outcome = entry.outcome.value
        if (outcome == null) {
            logMiss(videoId, ep, -1, "cancelled")
            return null
        }

        return when (outcome) {
            is Outcome.Ok -> {
                // Example: an Ok that became ready 45,000 ms ago with maxAgeMs at 40,000 gives age
                // 45000, which is greater than the limit, so the result is expired.
                val age = outcome.readyAt.elapsedNow().inWholeMilliseconds
                // 先判 ttl 过期，再校 exchange token。
                if (age > maxAgeMs) {
                    logMiss(videoId, ep, age, "expired")
                    return null
                }
                // take 时再校一次 exchange token。
                if (outcome.source.isExchangeTokenExpired(nowEpochMs())) {
                    logMiss(videoId, ep, age, "token_expired")
                    return null
                }
                // Only this branch returns non-null, and the slot has already been cleared, so
                // each prefetched source is handed out at most once.
                log("event=qualities_prefetch videoId=$videoId ep=$ep hit ageMs=$age reason=${if (joined) "inflight" else "fresh"}")
                outcome.source
            }
            Outcome.LocalReady -> {
                logMiss(videoId, ep, -1, "local_ready")
                null
            }
            Outcome.Fail -> {
                logMiss(videoId, ep, -1, "prefetch_failed")
                null
            }
        }
    }

    // Clears the slot in any case, but logs only when it actually cancels a running job; a
    // finished entry is dropped silently.
    fun cancel(reason: String) {
        val old = current.getAndSet(null)
        if (old != null && !old.job.isCompleted) {
            old.job.cancel()
            log("event=qualities_prefetch videoId=${old.key.videoId} ep=${old.key.episodeNum} result=cancel($reason)")
        }
    }

    // Returns the Ok age for miss logs, and -1 for any other or missing outcome.
    private fun ageMs(entry: Entry): Long =
        when (val o = entry.outcome.value) {
            is Outcome.Ok -> o.readyAt.elapsedNow().inWholeMilliseconds
            else -> -1
        }

    // A completed entry with Fail, LocalReady or a null outcome is not usable, so prefetch for the
    // same key starts a new fetch.
    private fun isUsable(entry: Entry): Boolean =
        if (!entry.job.isCompleted) true
        else {
            val o = entry.outcome.value
            o is Outcome.Ok && o.readyAt.elapsedNow().inWholeMilliseconds <= maxAgeMs
        }

    private fun logMiss(
        videoId: String,
        ep: Int,
        ageMs: Long,
        reason: String,
    ) {
        log("event=qualities_prefetch videoId=$videoId ep=$ep miss ageMs=$ageMs reason=$reason")
    }

    private fun keyOf(
        videoId: String,
        selection: EpisodeSelection,
    ): QualitiesPrefetchKey =
        QualitiesPrefetchKey(videoId, selection.playerCode, selection.episodeName, selection.episodeNum, accountSession())
}
