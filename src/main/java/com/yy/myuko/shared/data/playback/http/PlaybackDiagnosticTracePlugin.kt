/*
 * Links HTTP calls made inside a playback diagnostic coroutine session to that session's store, as
 * a Ktor client plugin. The request hook reads the session id from the coroutine context and saves
 * it as a request attribute. The send hook and the response hook read that attribute back.
 * Requests without the session element get no attribute, so every later hook skips them.
 */
package com.yy.myuko.shared.data.playback.http

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.telemetry.context.RequestId
import com.yy.myuko.shared.domain.playback.usecase.PlaybackDiagnosticSessionElement
import com.yy.myuko.shared.domain.playback.usecase.PlaybackDiagnosticSessionStore
import com.yy.myuko.shared.domain.playback.usecase.isValidPlaybackServerTraceId
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.util.AttributeKey
import kotlin.coroutines.coroutineContext

/**
 * 播放链路诊断请求插件。
 *
 * - onRequest：
 *   - 若当前协程上下文含 [PlaybackDiagnosticSessionElement]，把
 *     `X-Session-Id` 注入本次请求；不在播放链路里就不做任何处理。
 * - onResponse：
 *   - 校验响应回声的 `X-Session-Id` 与请求一致；
 *   - 校验并记录响应的 `X-Trace-Id`。
 */
val playbackDiagnosticTracePlugin: ClientPlugin<PlaybackDiagnosticTracePluginConfig> =
    createClientPlugin(
        name = "PlaybackDiagnosticTracePlugin",
        createConfiguration = ::PlaybackDiagnosticTracePluginConfig,
    ) {
        // Read once when the plugin is installed, so every request through this client records
        // into the same store.
        val store: PlaybackDiagnosticSessionStore = pluginConfig.sessionStore

        onRequest { request: HttpRequestBuilder, _ ->
            val sessionId =
                coroutineContext[PlaybackDiagnosticSessionElement.Key]?.sessionId ?: return@onRequest
            // header() appends, so the old value is removed first to leave exactly one session
            // header.
            request.headers.remove("X-Session-Id")
            request.header("X-Session-Id", sessionId)
            // Later hooks use this attribute, not the coroutine context, to find the session.
            request.attributes.put(PlaybackSessionRequestKey, sessionId)
        }

        // 对带会话标识的请求：保证存在合法的 X-Request-Id（缺失或非法时重新生成），并登记到会话。
        on(Send) { request ->
            val sessionId = request.attributes.getOrNull(PlaybackSessionRequestKey)
            if (sessionId != null) {
                // A header that RequestId.parse accepts is kept as is; a missing or unparseable
                // one is replaced with a newly generated id, and that id is the one recorded.
                val sourceRequestId =
                    request.headers["X-Request-Id"]
                        ?.takeIf { RequestId.parse(it) != null }
                        ?: RequestId().value.also {
                            request.headers.remove("X-Request-Id")
                            request.headers.append("X-Request-Id", it)
                        }
                store.recordClientRequest(
                    sessionId = sessionId,
                    channel = "api",
                    sourceRequestId = sourceRequestId,
                )
            }
            // Runs on every path, so requests outside a session are still sent unchanged.
            proceed(request)
        }

        onResponse { response: HttpResponse ->
            val sessionId = response.call.request.attributes.getOrNull(PlaybackSessionRequestKey)
                ?: return@onResponse
            val echoedSessionId = response.headers["X-Session-Id"]
            // A missing echo is not flagged; only a different value is, and the trace id is still
            // checked afterwards.
            if (echoedSessionId != null && echoedSessionId != sessionId) {
                PlaybackTraceLogger.w {
                    "播放链路响应会话标识与请求不一致: requested=$sessionId, echoed=$echoedSessionId"
                }
            }

            val traceId = response.headers["X-Trace-Id"] ?: return@onResponse
            if (!isValidPlaybackServerTraceId(traceId)) {
                PlaybackTraceLogger.w { "播放链路响应返回了不符合契约的 trace id，已拒绝关联" }
                return@onResponse
            }
            store.recordServerTrace(sessionId = sessionId, traceId = traceId)
        }
    }

/** 插件配置：请求登记到的诊断会话仓（安装时必须给出）。 */
class PlaybackDiagnosticTracePluginConfig {
    lateinit var sessionStore: PlaybackDiagnosticSessionStore
}

private val PlaybackTraceLogger = logger("PlaybackDiagnosticTrace")

/**
 * Set only by onRequest and read by the other two hooks.
 */
private val PlaybackSessionRequestKey =
    AttributeKey<String>("PlaybackDiagnosticSessionId")
