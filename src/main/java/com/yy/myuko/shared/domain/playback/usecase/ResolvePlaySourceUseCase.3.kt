package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.videodownload.PlaybackSource
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.InjectedHttp
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

open class ResolvePlaySourceUseCase(
    private val luaPrewarm: (String) -> Unit,
) {

    /**
     * 预热 Lua 后依次 prepare 与 resolvePrepared；任一步失败即返回 Left。
     */
    open suspend operator fun invoke(
        catalog: PlayCatalog,
        key: EpisodeKey,
        quality: VideoQuality? = null,
        forceRefresh: Boolean = false,
        sourceHint: String? = null,
        lineHint: String? = null,
        allowLocal: Boolean = true,
    ): Either<PlaybackError, ResolvedPlaySource> = either {
        luaPrewarm("resolve")
        // bind stops on Left, so resolvePrepared runs only after a successful prepare. Prewarm has
        // already run either way.
        val prepared = prepare(catalog, key, quality, forceRefresh).bind()
        resolvePrepared(prepared, catalog, key, quality, forceRefresh, sourceHint, lineHint, allowLocal).bind()
    }

    /**
     * signBridge：以单次 runBlocking 跑一次服务器签名并累计阻塞耗时；
     * 被取消时标记后继续抛出 CancellationException。
     */
    private fun runLuaSign(
        pulseBeforeCount: Ref.IntRef,
        job: Job?,
        didBlockRef: Ref.BooleanRef,
        owner: PlaybackDiagnosticSessionElement?,
        injectedHttps: List<InjectedHttp>?,
        suid: String,
        siteId: String,
        timeOutMs: Int,
        innerSuid: String,
        prewarmScript: String,
        luaVipToken: String?,
        pipeline: LuaSignPipeline?,
        pulseLastAfter: Ref.IntRef,
        pulseAfterCount: Ref.IntRef,
        ownerRef: Ref.ObjectRef<Any?>,
        serverSignBlockingMsRef: Ref.LongRef,
        action: String,
        paramsJson: String,
    ): String {
        val t0 = currentTimeMillis()
        // Counted before the try, so every attempt is included, even ones later cancelled.
        pulseBeforeCount.element++
        return try {
            // on-main 监控：server_sign bridge 入口
            reportLuaBlockingOnMain("server_sign")
            // 有 job 时随 job 取消，否则用空上下文
            val context: CoroutineContext = job ?: EmptyCoroutineContext
            // This blocks the calling thread until signBridge returns. When job is present, its
            // cancellation ends the wait with a CancellationException.
            val sign = runBlocking(context) {
                signBridge(
                    owner, action, paramsJson, injectedHttps,
                    suid, siteId, timeOutMs, innerSuid, prewarmScript, luaVipToken,
                    pipeline, pulseLastAfter, pulseAfterCount, ownerRef,
                )
            }
            // 累计签名阻塞墙钟（成功与失败都计入）
            serverSignBlockingMsRef.element += currentTimeMillis() - t0
            // Failure is rethrown only after the elapsed time is recorded. A cancelled run skips
            // that accounting and leaves through the catch.
            sign.getOrThrow()
        } catch (e: CancellationException) {
            // 取消：标记后继续抛出 CancellationException。
            didBlockRef.element = true
            throw e
        }
    }

    /**
     * injected 收敛分流：判 injected 是否能直接收敛为 single-GET 结果。
     *
     * 命中条件（全满足，否则 null）：
     * 1. [action] 是 `get_api_url`（忽略大小写）。
     * 2. `injected != null`。
     * 3. 恰有唯一 GET [InjectedHttp]。
     * 4. 该形状 `bodyDecodedWithoutLoss` 为 true。
     * 5. URL 非空白。
     *
     * [version] 的 `new-` 前缀映射 `is_new_api`。
     *
     * 返回含 `api_url`、`is_new_api` 与可选 headers 的 JSON。
     */
    internal fun injectedSignResult(
        action: String,
        version: String,
        injected: List<InjectedHttp>?,
    ): String? {
        // 仅 get_api_url 收敛。
        if (!action.equals("get_api_url", ignoreCase = true)) return null
        if (injected == null) return null

        // Non-GET entries are ignored. An empty list, no GET, or two GETs all end in null below.
        val getHttps = injected.filter { it.method.equals("GET", ignoreCase = true) }
        // 唯一 GET 才收敛。
        if (getHttps.size != 1) return null
        val http = getHttps.first()

        // 有损形状不收敛。
        if (!http.bodyDecodedWithoutLoss) return null

        val apiUrl = http.url
        if (apiUrl.isBlank()) return null

        // Unlike the action check, this is case-sensitive: "new-2" gives true, "New-2" gives
        // false.
        val isNewApi = version.startsWith("new-")
        // { "api_url": <url>, "is_new_api": <bool> }（+ 可选 headers）。
        return buildString {
            append('{')
            append("\"api_url\":")
            // Encoding through Json escapes quotes and backslashes in the URL, which plain appends
            // would not.
            append(Json.encodeToString(JsonElement.serializer(), JsonPrimitive(apiUrl)))
            append(",\"is_new_api\":")
            append(if (isNewApi) "true" else "false")
            if (http.headers.isNotEmpty()) {
                append(",\"headers\":")
                val headersObj = http.headers.mapValues { (_, v) ->
                    JsonPrimitive(v) as JsonElement
                }
                // Header names and values are escaped the same way. An empty map leaves the key
                // out, e.g. {"api_url":"/a","is_new_api":true}.
                append(Json.encodeToString(JsonElement.serializer(), JsonObject(headersObj)))
            }
            append('}')
        }
    }

    private fun localAvailability(source: PlaybackSource): LocalAvailability =
        localAvailabilityOf(source, plainLocalPlaybackSupported)
}
