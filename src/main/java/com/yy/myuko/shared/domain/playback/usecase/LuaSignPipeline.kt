/*
 * Runs speculative background signing for a Lua plugin's server_sign calls and measures how much
 * it saved. The two speculation entry points claim a slot under lock and then launch a coroutine
 * that prefills a LuaSignCache. Later, sign reads the same cache and counts the outcome as a hit,
 * a join or a fresh signature. All keys and counters are guarded by lock. finish cancels leftover
 * work and turns the counters into a Stats record with a log line. Without a coroutine context the
 * pipeline is disabled, and both speculation calls return false.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.InjectedHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlin.coroutines.CoroutineContext

/**
 * Lua 插件 `server_sign` 投机签名流水线:持 [LuaSignCache] + 一个 [SupervisorJob] 作用域,
 * [finish] 时取消残余投机并汇总统计。无 [CoroutineContext] 时流水线关闭(不启投)。
 *  - 投机入口([speculate] / [speculatePreExchange]):单飞占位后在后台预签,失败只被吞掉不外抛。
 *  - 热路径 [sign]:经缓存签名;Hit = 直接用已投机结果,Joined = 等待进行中的投机而不重复签名。
 */
class LuaSignPipeline(
    context: CoroutineContext?,
    job: Job?,
    internal val nowMs: () -> Long = { currentTimeMillis() },
) {
    private val cache = LuaSignCache(cacheFailures = false)
    internal val lock = Any()
    // A SupervisorJob that is a child of the given job, so one failing speculation does not cancel
    // its siblings or the parent; it is null when there is no context.
    private val job: Job? = context?.let { SupervisorJob(job) }
    // The !! holds because this.job is non-null exactly when context is non-null.
    private val scope: CoroutineScope? = context?.let { CoroutineScope(it + (this.job)!!) }

    private var specKey: LuaSignCache.Key? = null
    private var preKey: LuaSignCache.Key? = null
    private var preUsed = false
    private var preAdPending = false
    private var skipReason: String? = null
    private var launched = 0
    private var hit = 0
    private var join = 0
    private var savedMs = 0L
    private var specStartMs = 0L
    // The value -1 means no speculative signer has finished yet; in that case finish reports
    // spec_ms as -1.
    internal var specEndMs = -1L

    /**
     * 后台预签 [key]。已有投机时返回 false;与预交换投机同 key 时只登记、不重复启动。
     * 无作用域返回 false。
     */
    fun speculate(
        key: LuaSignCache.Key,
        signer: suspend () -> Either<PlaybackError, JsonElement>,
    ): Boolean {
        val sc = scope ?: return false
        synchronized(lock) {
            if (specKey != null) return false
            // The pre-exchange path is already presigning this key, so it is only recorded here;
            // launched is not counted twice and no second signer runs.
            if (key == preKey) {
                specKey = key
                return true
            }
            specKey = key
            specStartMs = nowMs()
            launched += 1
        }
        // UNDISPATCHED runs the coroutine in the caller's thread up to its first suspension, so
        // the prefill call starts before speculate returns.
        sc.launch(start = CoroutineStart.UNDISPATCHED) {
            // Errors, including cancellation from finish, are swallowed so that speculation never
            // fails the caller.
            runCatching {
                cache.prefill(key) {
                    val r = signer()
                    // The end time is stamped inside the signer, so it covers only the signing
                    // work and not the cache bookkeeping.
                    synchronized(lock) { specEndMs = nowMs() }
                    r
                }
            }
        }
        return true
    }

    /** 预交换阶段的投机预签:仅当尚无任何投机时启动,并记录是否有待播广告。 */
    fun speculatePreExchange(
        key: LuaSignCache.Key,
        preAdPending: Boolean,
        signer: suspend () -> Either<PlaybackError, JsonElement>,
    ): Boolean {
        val sc = scope ?: return false
        synchronized(lock) {
            // This succeeds at most once per pipeline and only before any speculate call; for
            // example, after speculate(k) has run it returns false.
            if (preKey != null || specKey != null) return false
            preKey = key
            this.preAdPending = preAdPending
            specStartMs = nowMs()
            launched += 1
        }
        sc.launch(start = CoroutineStart.UNDISPATCHED) {
            runCatching {
                cache.prefill(key) {
                    val r = signer()
                    synchronized(lock) { specEndMs = nowMs() }
                    r
                }
            }
        }
        return true
    }

    /** 只记录首个跳过原因,在 [finish] 的统计中输出。 */
    fun skip(reason: String) { synchronized(lock) { if (skipReason == null) skipReason = reason } }

    val enabled: Boolean
        get() = scope != null

    data class Stats(
        val spec: Int,
        val action: String?,
        val reason: String?,
        val hit: Int,
        val join: Int,
        val miss: Int,
        val savedMs: Long,
        val specMs: Long,
        val preExchange: Int,
        val preUsed: Boolean,
        val preAdPending: Boolean,
    ) {
        fun line(): String {
            val a = action ?: "-"
            val r = if (reason != null) " reason=$reason" else ""
            // Pre-exchange fields are appended only when a pre-exchange speculation was started.
            val p = if (preExchange > 0) {
                " pre_exchange=$preExchange pre_used=$preUsed ad_pending=${if (preAdPending) 1 else 0}"
            } else {
                ""
            }
            return "event=lua_sign_pipeline spec=$spec action=$a hit=$hit join=$join miss=$miss saved_ms=$savedMs spec_ms=$specMs$r$p"
        }
    }

    /** 取消残余投机并汇总统计。 */
    fun finish(): Stats {
        // Cancelling first means no speculative signer keeps running after the counters are read.
        job?.cancel()
        return synchronized(lock) {
            val launchedN = launched
            val a = (specKey ?: preKey)?.action
            // A reason is reported only when nothing was launched: the first skip reason,
            // otherwise disabled when there is no scope, otherwise no_entry_param_sign.
            val reason = if (launchedN == 0 && preKey == null) {
                skipReason ?: if (scope == null) "disabled" else "no_entry_param_sign"
            } else {
                null
            }
            // miss counts launched speculations that were not consumed, so launched 1 with no hit
            // or join gives miss 1; the value is clamped at 0 because repeated sign calls can push
            // hit plus join above launched.
            Stats(
                spec = launchedN, action = a, reason = reason,
                hit = hit, join = join, miss = (launchedN - hit - join).coerceAtLeast(0),
                savedMs = savedMs, specMs = if (specEndMs >= 0) specEndMs - specStartMs else -1L,
                preExchange = if (preKey != null) 1 else 0, preUsed = preUsed, preAdPending = preAdPending,
            )
        }
    }

    /** 经缓存签名;Hit 记投机耗时为节省,Joined 记从投机开始到本次等待开始的时长。 */
    suspend fun sign(
        key: LuaSignCache.Key,
        call: suspend () -> Either<PlaybackError, JsonElement>,
    ): LuaSignCache.Outcome {
        // This is taken before the cache call so that a joined wait is measured from the moment
        // waiting began.
        val waitStart = nowMs()
        val o = cache.getOrSign(key, call)
        synchronized(lock) {
            when (o.source) {
                LuaSignCache.Source.HIT -> {
                    if (key == preKey) preUsed = true
                    hit += 1
                    // For example, if speculation ran from 1000 to 1300 ms, a hit saves 300; while
                    // specEndMs is still -1 the result is negative and the clamp adds 0.
                    savedMs += (specEndMs - specStartMs).coerceAtLeast(0)
                }
                LuaSignCache.Source.JOINED -> {
                    if (key == preKey) preUsed = true
                    join += 1
                    // For example, if speculation started at 1000 ms and this call began waiting
                    // at 1200 ms, the 200 ms of signing already done counts as saved.
                    savedMs += (waitStart - specStartMs).coerceAtLeast(0)
                }
                LuaSignCache.Source.SIGNED -> Unit
            }
        }
        return o
    }

    companion object
}

/** Lua `server_sign` 一次调用的全部入参（[action]/[params] 为脚本给出的动作与参数）。 */
data class SignArgs(
    val injected: List<InjectedHttp>?,
    val videoId: String,
    val code: String,
    val episodeNum: Int,
    val adSignature: String?,
    val adToken: String?,
    val action: String,
    val params: String,
)

/** 缓存里没有现成结果时，fetchSign 自己补上的那一次调用的动作（日志用）。 */
enum class LuaSignAction { sign }

/** 一次同步签名取数的结果：[source] 为来源标签，[result] 为交给 Lua 的签名串（失败为空串）。 */
data class PendingSignFetch(
    val source: String,
    val result: String,
    val hit: Boolean = false,
    val joined: Boolean = false,
) {
    companion object {
        /** 签名取数抛出异常（等待投机或自签失败）。 */
        const val SOURCE_JOIN_FAILED = "join_failed"
        /** 调用方已取消，放弃等待。 */
        const val SOURCE_ABORTED = "aborted"
    }
}
