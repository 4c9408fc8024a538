/*
 * Runs a small Lua script once, off the caller's thread, so the Lua runtime and its HTTP host have
 * already run before the first playback resolve, and records how that went for the first-play log.
 * ensureStarted moves the atomic state from NONE or FAILED to RUNNING and launches the warm
 * action. When it ends, settle writes DONE, FAILED or FAILED_FINAL, but only if generation still
 * equals the snapshot taken at start. doneAtMs and startedTrigger feed msSinceDone, triggerLabel
 * and FirstPlayDetail. firstPlayLuaLine uses logStage on its own. prewarmLuaEngineAtStartupIdle
 * goes through the same state, so while one start is RUNNING or DONE, other calls return false.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.luaparser.LuaRuntime
import com.yy.myuko.feature.luaparser.LuaValue
import com.yy.myuko.feature.luaparser.lua4.DefaultLua4Host
import com.yy.myuko.feature.luaparser.lua4.Lua4Support

import io.ktor.client.plugins.HttpTimeout

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kotlin.time.TimeSource

/**
 * Lua resolve 预热入口（单例）。
 *
 * 起一次带超时的 http client + `DefaultLua4Host(client)` + `LuaRuntime` + `Lua4Support.install`，
 * 执行一段小脚本，让 Lua 运行时在首次播放前先跑一遍。
 *
 * 幂等启动（CAS）+ generation 比对 + 失败可重试一次，
 * 启动/完成/首播三个结构化日志事件。
 */
object LuaResolvePrewarm {

    private val log = logger(LuaResolvePrewarm::class.simpleName ?: "logger")

    /**
     * Codes stored in state; stateLabel reports FAILED and FAILED_FINAL both as "failed".
     */
    private const val NONE = 0
    private const val RUNNING = 1
    private const val DONE = 2
    private const val FAILED = 3
    // 重试后再次失败：不再重试
    private const val FAILED_FINAL = 4

    /**
     * Only a successful compareAndSet from NONE or FAILED can enter RUNNING, so at most one warm
     * job runs at a time.
     */
    private val state = atomic(NONE)
    // 启动时取快照；完成时比对，不一致则不写终态。
    private val generation = atomic(0)
    // 首播日志：0=未打 / 1=已打 cold / 2=已打 after_prewarm（cold 之后仍可再打一次 after_prewarm）。
    private val logStage = atomic(0)
    // 默认自管 scope：预热是 fire-and-forget，不绑定任何页面。
    private val defaultScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    /**
     * Holds the trigger of the latest start and stays "none" until the first one; a retry
     * overwrites it.
     */
    private val startedTrigger = atomic("none")

    // clockOrigin 起的单调毫秒读数。
    private val clockOrigin = TimeSource.Monotonic.markNow()
    /**
     * Milliseconds since this object was initialised; doneAtMs and msSinceDone both read it, so
     * they share one origin.
     */
    internal var nowMs: () -> Long = { clockOrigin.elapsedNow().inWholeMilliseconds }
        private set
    /**
     * -1 means no warm has succeeded yet; msSinceDone turns that into null.
     */
    private val doneAtMs = atomic(-1L)

    /**
     * resolve 旁路入口。幂等：NONE 启动（trigger 进日志）；FAILED 再来一次重试（retry=true），
     * 重试仍失败则落 FAILED_FINAL，不再重试；其余态直接返回 false。[warm] 可替换预热动作。
     *
     * 入口本身不抛：launch 失败 → 落失败态并返回 false。
     */
    fun ensureStarted(
        scope: CoroutineScope = defaultScope,
        trigger: String = "resolve",
        warm: () -> Unit = { warmNow() },
    ): Boolean {
        // Which compareAndSet wins decides retry: from NONE it is false, from FAILED it is true.
        // RUNNING, DONE and FAILED_FINAL return false without logging.
        val retry = when {
            state.compareAndSet(NONE, RUNNING) -> false
            state.compareAndSet(FAILED, RUNNING) -> true
            else -> return false
        }
        // Snapshot passed to every settle of this run, so it only writes a terminal state while
        // generation is unchanged.
        val gen = generation.value
        startedTrigger.value = trigger
        log.i { "event=lua_prewarm_start trigger=$trigger retry=$retry" }
        // Chosen up front so every failure path of this run lands in the same state. First run
        // fails gives FAILED; the next call retries and fails gives FAILED_FINAL; any later call
        // returns false.
        val failedState = if (retry) FAILED_FINAL else FAILED
        val job = try {
            scope.launch {
                val t0 = TimeSource.Monotonic.markNow()
                // Any normal return from warm counts as success, whatever the script returned;
                // only a thrown exception takes the failure branch.
                val outcome = runCatching { warm() }
                outcome.onSuccess {
                    // doneAtMs is written before settle sets DONE, so a reader that sees "done"
                    // also gets a non-null msSinceDone.
                    if (generation.value == gen) doneAtMs.value = nowMs()
                    settle(gen, DONE)
                    val ms = t0.elapsedNow().inWholeMilliseconds
                    log.i { "event=lua_prewarm ok=true retry=$retry ms=$ms" }
                    log.i { "event=lua_prewarm_done trigger=$trigger retry=$retry ms=$ms" }
                }.onFailure { e ->
                    // 首次失败落 FAILED（允许重试一次），重试失败落 FAILED_FINAL
                    settle(gen, failedState)
                    log.w { "event=lua_prewarm ok=false retry=$retry ms=${t0.elapsedNow().inWholeMilliseconds} err=${e::class.simpleName}" }
                }
            }
        } catch (e: Throwable) {
            // launch 抛出时复位 RUNNING，不把状态悬空
            settle(gen, failedState)
            log.w { "event=lua_prewarm ok=false retry=$retry stage=launch err=${e::class.simpleName}" }
            return false
        }
        // 协程被取消等异常结束时，同样落失败态
        job.invokeOnCompletion { cause ->
            if (cause != null) settle(gen, failedState)
        }
        // True means the job was launched, not that warming succeeded.
        return true
    }

    /**
     * 写终态，仅当 generation 仍等于启动时的快照，且当前仍为 RUNNING。
     */
    private fun settle(gen: Int, next: Int) {
        // Only RUNNING is replaced, so a second settle for the same run cannot overwrite a
        // terminal state. This covers the completion handler after the success or failure branch.
        if (generation.value == gen) state.compareAndSet(RUNNING, next)
    }

    // ===== 首播日志（playback.collect 旁路）=====

    /**
     * 首播时打一行 `lua_first_play`：cold 最多一次，after_prewarm 最多一次；已打过则返回 null。
     * `script_ms` = 总耗时减签名耗时（不小于 0）。[detail] 非空时附加其日志字段。
     */
    fun firstPlayLuaLine(
        sinceSessionMs: Long,
        signOnlyMs: Long,
        prewarmAtStart: String,
        detail: FirstPlayDetail?,
    ): String? {
        // Example: a cold call first moves 0 to 1; a later "done" call moves 1 to 2 and logs
        // after_prewarm; after that every call returns null. If the first call is already "done",
        // 0 goes to 2 and cold is never logged.
        val stage = when {
            prewarmAtStart == "done" ->
                if (logStage.compareAndSet(0, 2) || logStage.compareAndSet(1, 2)) "after_prewarm" else return null
            logStage.compareAndSet(0, 1) -> "cold"
            else -> return null
        }
        // 扣除签名耗时后可能为负，coerce 到 0
        val line = "event=lua_first_play stage=$stage prewarm=$prewarmAtStart ms=$sinceSessionMs" +
            " sign_ms=$signOnlyMs script_ms=${(sinceSessionMs - signOnlyMs).coerceAtLeast(0)}"
        // With no detail the line ends at script_ms. Example: ms=900 and sign_ms=1000 gives
        // script_ms=0.
        return detail?.let { "$line ${it.logFields()}" } ?: line
    }

    /** 预热完成到现在的毫秒；未完成/未启动返回 null。 */
    fun msSinceDone(): Long? = doneAtMs.value.takeIf { it >= 0 }?.let { (nowMs() - it).coerceAtLeast(0) }

    /**
     * Maps a raw state code to its log label.
     */
    fun stateLabel(): String = when (state.value) {
        NONE -> "none"
        RUNNING -> "running"
        DONE -> "done"
        else -> "failed"
    }

    /**
     * Reads the current value, so after a retry it shows the retry's trigger.
     */
    fun triggerLabel(): String = startedTrigger.value

    /** 首播附加诊断字段：预热触发源、预热完成间隔与签名计数。 */
    data class FirstPlayDetail(
        val trigger: String,
        val gapMs: Long?,
        val signHit: Int,
        val signJoin: Int,
    ) {
        /**
         * A null gapMs is written as -1 so the field is always present.
         */
        fun logFields(): String =
            "prewarm_trigger=$trigger prewarm_gap_ms=${gapMs ?: -1} sign_hit=$signHit sign_join=$signJoin"
    }

    /**
     * 预热载荷：建一个带超时的 http client，装上 `Lua4Support`，执行一段小脚本，
     * 用完关闭 client。脚本正常时返回 `ok:…`。
     */
    @Suppress("LongMethodWrapping", "MaxLineLength")
    fun warmNow(): LuaValue =
        newLuaResolveHttpClient { install(HttpTimeout) { requestTimeoutMillis = 15_000L; connectTimeoutMillis = 8_000L } }
            .use { client ->
                val runtime = LuaRuntime()
                // The host wraps the client that use closes once execute returns or throws, so the
                // runtime must not outlive this block.
                Lua4Support.install(runtime, DefaultLua4Host(client))
                // Traced: quality "1080p" is item 3, parts join to "ABC" and n ends at 8, so the
                // script returns "ok:1080p:ABC:8".
                runtime.execute(
                    // 覆盖常用库函数：表构造、循环、string.match/gsub/gmatch/find/upper、table.insert/concat
                    """
local function pick(list, want)
  for i = 1, #list do
    local item = list[i]
    if item.quality == want then return item end
  end
  return list[1]
end
local list = {}
for i = 1, 4 do
  table.insert(list, { quality = tostring(i * 360) .. "p", url = "https://warm.invalid/v/" .. i .. ".m3u8?t=" .. (i * 7) })
end
local hit = pick(list, "1080p")
local host = string.match(hit.url, "^https?://([^/]+)")
local path = string.gsub(hit.url, "%?.*$", "")
local parts = {}
for k in string.gmatch("a,b,c", "[^,]+") do parts[#parts + 1] = string.upper(k) end
local n = 0
while n < 8 do n = n + 1 end
if string.find(path, "m3u8", 1, true) and host ~= nil then
  return "ok:" .. hit.quality .. ":" .. table.concat(parts, "") .. ":" .. n
end
return "bad"
""",
                )
            }
}

/** 启动空闲后预热 Lua 引擎（与首播 resolve 旁路共用同一状态，已在跑或已完成时不重复）。 */
fun prewarmLuaEngineAtStartupIdle() {
    // The Boolean result is dropped; if a start is already RUNNING or DONE, this call does
    // nothing.
    LuaResolvePrewarm.ensureStarted(trigger = "startup_idle")
}
