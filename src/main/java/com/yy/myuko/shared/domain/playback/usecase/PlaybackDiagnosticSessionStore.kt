/*
 * Ties playback requests to diagnostic sessions. The context element carries a session id through
 * coroutines. The store keeps an immutable record per id in an insertion-ordered map under one
 * lock, and replaces the record with a copy on every change. Records stay until close. Recording
 * for an unknown id creates a placeholder record.
 */
package com.yy.myuko.shared.domain.playback.usecase

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** 播放链路诊断会话标记：协程上下文里带着它的请求都归到这个会话。 */
class PlaybackDiagnosticSessionElement(
    val sessionId: String,
    /** 会话内 Lua 解析的分段耗时回调；不需要时为 null。 */
    val onLuaTiming: ((LuaResolveTimingSnapshot) -> Unit)? = null,
) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion object is the context key, so lookups use the class name.
     */
    companion object Key : CoroutineContext.Key<PlaybackDiagnosticSessionElement>
}

/** 当前协程所在的诊断会话；不在播放链路里为 null。 */
suspend fun currentPlaybackDiagnosticSessionElement(): PlaybackDiagnosticSessionElement? =
    coroutineContext[PlaybackDiagnosticSessionElement.Key]

/**
 * The first character plus 7 to 127 more gives 8 to 128 in total. For example, "abc" fails.
 */
private val SERVER_TRACE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_.:-]{7,127}$")

/** 服务端 trace id 契约：8–128 位字母、数字与 `_ . : -`，首位为字母或数字。 */
fun isValidPlaybackServerTraceId(traceId: String): Boolean = SERVER_TRACE_ID.matches(traceId)

/** 每个会话保留的 trace id / request id 上限。 */
private const val MAX_IDS_PER_SESSION = 32

/** 诊断会话登记：记下每个会话发出的请求 id 与服务端回的 trace id，供诊断上报带上。 */
class PlaybackDiagnosticSessionStore {
    private val lock = Any()
    private val sessions = LinkedHashMap<String, PlaybackDiagnosticSession>()

    /** 开一个会话（同 id 已存在时保留原记录）。 */
    fun open(sessionId: String, identity: String, boundaryKey: String, sampleRate: Double, sampled: Boolean) {
        synchronized(lock) {
            // getOrPut keeps any existing record, including a placeholder made by an earlier
            // record call, so that placeholder's defaults are not overwritten.
            sessions.getOrPut(sessionId) {
                PlaybackDiagnosticSession(sessionId, identity, boundaryKey, sampleRate, sampled)
            }
        }
    }

    fun recordClientRequest(sessionId: String, channel: String, sourceRequestId: String) {
        update(sessionId) {
            // Client ids are not deduplicated. takeLast keeps the newest 32 and drops the oldest.
            it.copy(clientRequestIds = (it.clientRequestIds + "$channel:$sourceRequestId").takeLast(MAX_IDS_PER_SESSION))
        }
    }

    fun recordServerTrace(sessionId: String, traceId: String) {
        update(sessionId) {
            // A repeated trace id returns the record unchanged, so it neither moves nor takes a
            // slot.
            if (traceId in it.serverTraceIds) it
            else it.copy(serverTraceIds = (it.serverTraceIds + traceId).takeLast(MAX_IDS_PER_SESSION))
        }
    }

    fun recordRequestFailure(sessionId: String, failure: PlaybackRequestFailure) {
        // Only the latest failure is kept.
        update(sessionId) { it.copy(lastRequestFailure = failure) }
    }

    fun serverTraceIds(sessionId: String): List<String> =
        synchronized(lock) { sessions[sessionId]?.serverTraceIds.orEmpty() }

    fun clientRequestIds(sessionId: String): List<String> =
        synchronized(lock) { sessions[sessionId]?.clientRequestIds.orEmpty() }

    fun close(sessionId: String) {
        // Removes the whole record. A later record call for this id starts a new placeholder.
        synchronized(lock) { sessions.remove(sessionId) }
    }

    /** 未 open 过的会话也登记（请求可能早于会话的显式打开）。 */
    private fun update(sessionId: String, change: (PlaybackDiagnosticSession) -> PlaybackDiagnosticSession) {
        synchronized(lock) {
            val current = sessions[sessionId]
                ?: PlaybackDiagnosticSession(sessionId, identity = "", boundaryKey = "", sampleRate = 1.0, sampled = true)
            sessions[sessionId] = change(current)
        }
    }
}
