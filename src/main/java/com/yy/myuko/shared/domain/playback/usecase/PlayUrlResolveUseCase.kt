/*
 * Resolves a playable URL by running a Lua parse script and turning its return value into a
 * ParsedPlayResult, or into a PlaybackError.Load that carries diagnostics. The call path is
 * invoke, which rejects blank scripts, then resolveByLuaWithQualities, which drives the run.
 * executeLuaRuntime picks a shared or a per-call HTTP client, and runLua builds the HTTP host and
 * a fresh runtime, installs the Lua4 support library and server_sign, and runs the block. The
 * block uses the script's own return value or falls back to its entry functions, and the result is
 * decoded by the extract/parse helpers. Callbacks record HTTP failures, statuses and timing into
 * locals during the run, and toPlaybackLoadError reads them afterwards to classify any error.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.left
import arrow.core.raise.either
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.platform.currentPlatform
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.luaparser.LuaBoolean
import com.yy.myuko.feature.luaparser.LuaInteger
import com.yy.myuko.feature.luaparser.LuaKeyValueField
import com.yy.myuko.feature.luaparser.LuaMultiValue
import com.yy.myuko.feature.luaparser.LuaNil
import com.yy.myuko.feature.luaparser.LuaNumber
import com.yy.myuko.feature.luaparser.LuaRuntime
import com.yy.myuko.feature.luaparser.LuaString
import com.yy.myuko.feature.luaparser.LuaTable
import com.yy.myuko.feature.luaparser.LuaValue
import com.yy.myuko.feature.luaparser.lua4.DefaultLua4Host
import com.yy.myuko.feature.luaparser.lua4.Lua4Host
import com.yy.myuko.feature.luaparser.lua4.Lua4Support
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.lua.InjectedLua4Host
import com.yy.myuko.shared.domain.playback.lua.LuaHttpFailure
import com.yy.myuko.shared.domain.playback.lua.LuaHttpStatus
import com.yy.myuko.shared.domain.playback.lua.RecordingLua4Host
import com.yy.myuko.shared.domain.playback.model.InjectedHttp
import com.yy.myuko.shared.domain.playback.model.ParsedPlayResult
import com.yy.myuko.shared.domain.playback.model.ParsedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.yy.myuko.shared.domain.playback.error.PlaybackLoadFailureDetail
import com.yy.myuko.shared.domain.playback.error.PlaybackLoadFailureReason
import java.io.IOException
import java.nio.channels.UnresolvedAddressException

/**
 * 用 Lua 脚本解析取流 URL。
 *
 * - 注入 `args`（把 map 转为 Lua table）；
 * - 注册 `server_sign`（让脚本可以调用签名回调）；
 * - 脚本本身返回非 nil 值时直接使用；否则兼容多入口：有 `qualityId` 时先试
 *   `resolve(url, qualityId, quality)`，再退回入口函数 `entryName(url)`（非法标识符时用 `main`）。
 */
class PlayUrlResolveUseCase(
    private val sharedClientEnabled: () -> Boolean = { false },
) {
    // Prepends a global `args` table assignment to the script. An empty map gives an empty prefix,
    // and invoke never passes args, so on that path the script runs unchanged. Example:
    // {"a":"1","b":"x\"y"} becomes `args = {["a"] = "1", ["b"] = "x\"y"}` followed by a newline.
    private fun buildScriptPrefix(args: Map<String, String>): String {
        if (args.isEmpty()) return ""
        val argsTable = buildString {
            append("args = {")
            args.entries.forEachIndexed { index, (key, value) ->
                append("[\"${escapeLuaString(key)}\"] = \"${escapeLuaString(value)}\"")
                // A separator is written only between entries, so the table has no trailing comma.
                if (index < args.size - 1) append(", ")
            }
            append("}")
        }
        // The newline keeps the script's first line from being joined onto the table literal.
        return argsTable + '\n'
    }

    // Makes a value safe to splice into a double-quoted Lua literal. Backslashes are doubled first
    // so the backslashes added by the later replacements are not doubled again. Example: `a"b`
    // plus a newline becomes `a\"b\n`.
    private fun escapeLuaString(value: String): String = value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")

    // Headers may come as a JSON object string or as a Lua table; nil or any other type yields no
    // headers. A parse failure only logs a warning and returns an empty map, so bad headers never
    // fail the resolve.
    private fun extractHeaders(luaValue: LuaValue?): Map<String, String> {
        if (luaValue is LuaString) {
            if (luaValue.value.isBlank()) return emptyMap()
            return runCatching {
                val jsonObj = Json.decodeFromString(JsonObject.serializer(), luaValue.value)
                // Only primitive values are kept. Numbers and booleans keep their text, while JSON
                // null, nested objects and arrays are dropped.
                jsonObj.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }.toMap()
            }.getOrElse { e ->
                Logger.w { "解析取流 headers 失败,按无 header 降级: ${e.message}" }
                emptyMap()
            }
        }
        if (luaValue !is LuaTable) return emptyMap()
        return runCatching { luaValue.toHeadersMapOrEmpty() }
            .getOrElse { e ->
                Logger.w { "解析取流 headers(table) 失败,按无 header 降级: ${e.message}" }
                emptyMap()
            }
    }

    // Decodes the multi-return protocol. "OK" takes the URL JSON in the 2nd value, headers in the
    // 3rd and the mode in the 4th. "ERROR" takes message, code and details and throws. Any other
    // string in the 1st position is itself the URL.
    private fun extractMultiValueResult(luaValue: LuaMultiValue): ParsedPlayResult {
        val values = luaValue.values
        if (values.isEmpty()) throw IllegalStateException("脚本未返回任何值")

        val firstStr = (values[0] as? LuaString)?.value
        return when (firstStr) {
            "OK" -> {
                val dataStr = (values.getOrNull(1) as? LuaString)?.value
                    ?: throw IllegalStateException("脚本返回成功但缺少 URL 数据")
                val headers = extractHeaders(values.getOrNull(2))
                // Only the exact mode "multi" can produce a quality list; anything else, including
                // absence, is single.
                val mode = (values.getOrNull(3) as? LuaString)?.value ?: "single"
                parseUrlsFromJson(dataStr, mode, headers)
            }
            "ERROR" -> {
                val errorMsg = (values.getOrNull(1) as? LuaString)?.value ?: "未知错误"
                // A float code is truncated, so 404.0 reports as "404"; any other type leaves the
                // code out.
                val errorCode = when (val codeVal = values.getOrNull(2)) {
                    is LuaString -> codeVal.value
                    is LuaInteger -> codeVal.value.toString()
                    is LuaNumber -> codeVal.value.toInt().toString()
                    else -> ""
                }
                val details = (values.getOrNull(3) as? LuaString)?.value ?: ""
                // Example: "bad", 403, "expired" gives "bad (code: 403) - expired".
                val fullError = buildString {
                    append(errorMsg)
                    if (errorCode.isNotEmpty()) append(" (code: $errorCode)")
                    if (details.isNotEmpty()) append(" - $details")
                }
                // The throw is caught by Either.catch in resolveByLuaWithQualities and mapped by
                // toPlaybackLoadError.
                throw IllegalStateException("脚本解析失败: $fullError $luaValue")
            }
            else -> {
                // A nil, number or table in first position is rejected here.
                if (values[0] is LuaString) {
                    val urlStr = (values[0] as LuaString).value
                    ParsedPlayResult.SingleUrl(urlStr)
                } else {
                    throw IllegalStateException("脚本返回格式不支持（期望 OK/ERROR 状态码或 URL 字符串）")
                }
            }
        }
    }

    // Dispatches on the Lua value type. A table prefers a non-empty `qualities` list, then
    // single-URL keys in the order play_url, url, playUrl. Results decoded from a table never
    // carry headers.
    private fun extractParsedResult(luaValue: LuaValue): ParsedPlayResult {
        return when (luaValue) {
            is LuaMultiValue -> extractMultiValueResult(luaValue)
            is LuaString -> ParsedPlayResult.SingleUrl(luaValue.value)
            is LuaTable -> {
                val map = luaValue.toStringKeyMap()
                val qualities = map["qualities"] as? LuaTable
                // An empty or fully invalid qualities list falls through to the single-URL keys
                // instead of failing.
                if (qualities != null) {
                    val qualityList = extractQualityOptions(qualities)
                    if (qualityList.isNotEmpty()) {
                        return ParsedPlayResult.MultiQuality(qualityList)
                    }
                }
                // The elvis chain falls back only when a key is missing or not a string. A blank
                // play_url therefore stops the chain and ends in the error below.
                val urlStr = (map["play_url"] as? LuaString)?.value
                    ?: (map["url"] as? LuaString)?.value
                    ?: (map["playUrl"] as? LuaString)?.value
                if (urlStr.isNullOrBlank()) {
                    throw IllegalArgumentException("脚本未返回可播放内容（期望返回字符串、包含 url 的表或 qualities 数组）")
                }
                ParsedPlayResult.SingleUrl(urlStr)
            }
            else -> throw IllegalStateException("脚本返回值类型不支持：${luaValue::class.simpleName}")
        }
    }

    // Walks the table's array part. Non-table items, and items without a quality name or any of
    // the three URL keys, are skipped silently. The name serves as both code and label.
    private fun extractQualityOptions(qualitiesTable: LuaTable): List<ParsedQualityOption> {
        val options = mutableListOf<ParsedQualityOption>()
        qualitiesTable.arrayValues().forEach { item ->
            if (item is LuaTable) {
                val itemMap = item.toStringKeyMap()
                val name = (itemMap["quality"] as? LuaString)?.value ?: return@forEach
                val url = (itemMap["url"] as? LuaString)?.value ?: (itemMap["play_url"] as? LuaString)?.value
                    ?: (itemMap["playUrl"] as? LuaString)?.value ?: return@forEach
                // The camelCase key is consulted only when is_vip_only is absent. Only a boolean
                // or a nonzero integer sets the flag; floats and strings count as false.
                val isVipOnly = when (val v = itemMap["is_vip_only"] ?: itemMap["isVipOnly"]) {
                    is LuaBoolean -> v.value
                    is LuaInteger -> v.value != 0L
                    else -> false
                }
                options.add(
                    ParsedQualityOption(
                        quality = VideoQuality(code = name, label = name, isVipOnly = isVipOnly),
                        url = url,
                    ),
                )
            }
        }
        return options
    }

    // Asks Lua for `type(name)`. The name is spliced into source unescaped, so callers pass only
    // the literal "resolve" or an identifier checked by isValidLuaIdentifier.
    private fun isCallableGlobal(engine: LuaRuntime, name: String): Boolean {
        val t = engine.execute("return type($name)")
        val s = t as? LuaString
        return s?.value == "function"
    }

    // Checks identifier shape only, so reserved words such as `end` still match.
    private fun isValidLuaIdentifier(name: String): Boolean = Regex("^[A-Za-z_][A-Za-z0-9_]*$").matches(name)

    // Builds the per-call client config: a 15 s request timeout and an 8 s connect timeout. With a
    // callback, every response, including successful ones, reports its host and status, so the
    // caller keeps only the latest.
    private fun newClientConfig(onHttpStatus: ((LuaHttpStatus) -> Unit)?): HttpClientConfig<*>.() -> Unit = {
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 8_000
        }
        val statusCallback = onHttpStatus
        if (statusCallback != null) {
            HttpResponseValidator {
                // 每次收到响应即上报上游 host 与状态码
                validateResponse { response ->
                    statusCallback(LuaHttpStatus(response.call.request.url.host, response.status.value))
                }
            }
        }
    }

    // A single JSON object is wrapped into a one-element array. Example: mode "multi" with
    // [{"name":"1080p","url":"a"},{"name":"720p","url":"b"}] gives MultiQuality with two options;
    // the same data with one element, or in single mode, gives SingleUrl("a"). Headers are
    // attached in both cases.
    private fun parseUrlsFromJson(
        jsonData: String,
        mode: String,
        headers: Map<String, String>,
    ): ParsedPlayResult {
        // Malformed JSON throws here and becomes an error like the explicit throws below. A JSON
        // string or number is rejected by the else branch.
        val jsonElement = Json.decodeFromString(JsonElement.serializer(), jsonData)
        val jsonArray = when (jsonElement) {
            is JsonArray -> jsonElement
            is JsonObject -> JsonArray(listOf(jsonElement))
            else -> throw IllegalStateException("脚本返回的 URL 数据格式不支持：${jsonElement::class.simpleName}")
        }

        return when {
            mode == "multi" && jsonArray.size > 1 -> {
                // Elements that are not objects or lack a string name or url are dropped; only an
                // all-invalid list throws.
                val optionPairs = jsonArray.mapNotNull { element ->
                    val obj = element as? JsonObject ?: return@mapNotNull null
                    val name = (obj["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                    val url = (obj["url"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                    ParsedQualityOption(
                        quality = VideoQuality(code = name, label = name, isVipOnly = false),
                        url = url,
                    )
                }

                if (optionPairs.isEmpty()) {
                    throw IllegalStateException("脚本返回的清晰度列表为空或格式不正确")
                }

                ParsedPlayResult.MultiQuality(optionPairs, headers = headers)
            }
            else -> {
                // In single mode, elements after the first are ignored.
                val firstElement = jsonArray.firstOrNull() ?: throw IllegalStateException("脚本返回的 URL 列表为空")
                val obj = firstElement as? JsonObject
                val url = (obj?.get("url") as? JsonPrimitive)?.contentOrNull
                    ?: throw IllegalStateException("脚本返回的 URL 列表首项缺少可用的 url 字段")
                ParsedPlayResult.SingleUrl(url, headers = headers)
            }
        }
    }

    /**
     * 通过 Lua 脚本解析播放 URL；脚本为空时返回 [PlaybackError.Load.ParseFailed]。
     */
    operator fun invoke(
        parseScript: String,
        playUrl: String,
        qualityId: String? = null,
        quality: Int? = null,
        onServerSign: ((String, String) -> String)? = null,
        injectedHttp: List<InjectedHttp>? = null,
        onTimingSnapshot: ((LuaResolveTimingSnapshot) -> Unit)? = null,
    ): Either<PlaybackError.Load, ParsedPlayResult> = either {
        // Whitespace-only scripts are also rejected, and raise short-circuits the either block.
        if (parseScript.isBlank()) raise(PlaybackError.Load.ParseFailed("播放器缺少解析脚本"))

        // bind unwraps the success value or raises its Left as this call's result.
        resolveByLuaWithQualities(
            parseScript = parseScript,
            playUrl = playUrl,
            qualityId = qualityId,
            quality = quality,
            onServerSign = onServerSign,
            injectedHttp = injectedHttp,
            onTimingSnapshot = onTimingSnapshot,
        ).bind()
    }

    // Runs the script and maps the outcome. The mutable locals below are written by host callbacks
    // during the run and read only after it, so the error mapping sees the last HTTP failure, the
    // last status and whether the last recorded body was blank. invoke reaches this with entryName
    // "parser" and no args.
    private fun resolveByLuaWithQualities(
        parseScript: String,
        entryName: String = "parser",
        playUrl: String,
        qualityId: String? = null,
        quality: Int? = null,
        args: Map<String, String> = emptyMap(),
        onServerSign: ((String, String) -> String)? = null,
        injectedHttp: List<InjectedHttp>? = null,
        onTimingSnapshot: ((LuaResolveTimingSnapshot) -> Unit)? = null,
    ): Either<PlaybackError.Load, ParsedPlayResult> {
        // Each new failure or status overwrites the previous one; only the latest survives to the
        // error mapping.
        var httpFailure: LuaHttpFailure? = null
        var httpStatus: LuaHttpStatus? = null
        var emptyBody = false
        val timing = LuaResolveTiming()
        // 资源耗尽类致命错误（如栈溢出）也按解析失败处理，其余致命错误照常抛出
        val result: Either<Throwable, ParsedPlayResult> = try {
            Either.catch {
                val timedSign = onServerSign?.let { timing.wrapSign(it) }
                val luaValue = executeLuaRuntime(
                    onServerSign = timedSign,
                    injectedHttp = injectedHttp,
                    onHttpFailure = { f ->
                        httpFailure = f
                        timing.addHttpFail(f.durationMs)
                        timing.noteUpstream(f.host, f.durationMs)
                    },
                    onHttpStatus = { httpStatus = it },
                    onLatency = timing::addHttp,
                    onUpstreamLatency = timing::noteUpstream,
                    onSharedClient = timing::noteClientMode,
                    onTrace = timing::noteConnection,
                    onBody = { emptyBody = it.isBlank() },
                ) { engine ->
                    val scriptValue = engine.execute(buildScriptPrefix(args) + parseScript)
                    // A non-nil top-level return from the script wins, and entry functions are
                    // then not called.
                    if (scriptValue != LuaNil) return@executeLuaRuntime scriptValue

                    // The URL is escaped because it is spliced into Lua source as a string
                    // literal.
                    val url = escapeLuaString(playUrl)

                    // Example: qualityId "hd" and quality 2 run `return resolve("<url>", "hd",
                    // 2)`, and a null quality passes `nil`. If resolve is undefined or returns
                    // nil, the entry function is called with the URL alone; if that also fails,
                    // resolution throws.
                    if (qualityId != null) {
                        val qid = escapeLuaString(qualityId)
                        val q = quality?.toString() ?: "nil"
                        tryCallEntry(engine, "resolve", "\"$url\", \"$qid\", $q")
                            ?: run {
                                // An entry name that is not a valid identifier is replaced by
                                // `main` rather than spliced into source.
                                val fn = if (isValidLuaIdentifier(entryName)) entryName else null
                                tryCallEntry(engine, fn ?: "main", "\"$url\"")
                                    ?: throw IllegalStateException("脚本未定义可调用的入口函数（尝试了 resolve 和 $entryName）")
                            }
                    } else {
                        val fn = if (isValidLuaIdentifier(entryName)) entryName else null
                        // Without qualityId the entry is called with no existence check. A Lua
                        // error from an undefined function, or a nil return, ends in a thrown
                        // error: a nil reaches extractParsedResult's unsupported-type branch.
                        engine.execute("return ${fn ?: "main"}(\"$url\")")
                    }
                }

                extractParsedResult(luaValue)
            }
        } catch (e: Throwable) {
            // Non-exhaustion fatal errors are rethrown as is and never become a PlaybackError.
            if (!isLuaResourceExhaustion(e)) throw e
            e.left()
        }
        // This runs after the block, so the captured failure, status and empty-body flag hold
        // their final values.
        val mapped = result.mapLeft { error ->
            error.toPlaybackLoadError(Logger, httpFailure, httpStatus, bodyWasEmpty = emptyBody)
        }
        // 耗时快照回调的异常不影响解析结果
        onTimingSnapshot?.let { cb -> runCatching { cb(timing.snapshot()) } }
        return mapped
    }

    /**
     * 建运行时 → 安装 Lua4 支持库与 `server_sign` → 执行 [block]。
     *
     * [injectedHttp] 非空时使用注入宿主 [InjectedLua4Host]；否则使用 [DefaultLua4Host]，
     * [onHttpFailure] 非空时再包一层 [RecordingLua4Host] 记录 HTTP 失败、耗时与响应体。
     */
    @Suppress("LongParameterList")
    private fun runLua(
        client: HttpClient,
        onServerSign: ((String, String) -> String)?,
        injectedHttp: List<InjectedHttp>?,
        onHttpFailure: ((LuaHttpFailure) -> Unit)?,
        onHttpStatus: ((LuaHttpStatus) -> Unit)?,
        onLatency: ((Long) -> Unit)?,
        onUpstreamLatency: ((String?, Long) -> Unit)?,
        onBody: ((String) -> Unit)?,
        headers: Map<String, String>,
        block: (LuaRuntime) -> LuaValue,
    ): LuaValue {
        // The injected host gets a plain DefaultLua4Host fallback with no status validator, fixed
        // headers or recording wrapper; status on that path comes only from the client config.
        val http: Lua4Host = if (injectedHttp != null) {
            InjectedLua4Host(injectedHttp, DefaultLua4Host(client))
        } else {
            val defaultHost = DefaultLua4Host(
                client,
                responseValidator = onHttpStatus?.let { callback ->
                    { host: String, code: Int -> callback(LuaHttpStatus(host, code)) }
                },
                fixedHeaders = headers,
                policy = luaHttpGetPolicy,
                responseFaultInjector = luaHttpFaultInjector(),
                blockingCallProbe = luaBlockingCallProbe(),
            )
            // Latency, upstream-host and body callbacks reach only RecordingLua4Host, so without
            // onHttpFailure they are never called. resolveByLuaWithQualities always passes one.
            if (onHttpFailure != null) {
                RecordingLua4Host(defaultHost, onFailure = onHttpFailure, onSuccess = onLatency ?: {}, onSuccessHost = onUpstreamLatency ?: { _, _ -> }, onSuccessBody = onBody ?: {})
            } else {
                defaultHost
            }
        }
        // A new runtime per call keeps globals from one resolve out of the next.
        val lua = LuaRuntime()
        // The info table passed to the support library gives version 4, the platform name and the
        // app version name.
        Lua4Support.install(
            lua,
            http,
            LuaTable.of(
                listOf(
                    LuaKeyValueField(LuaString("version"), LuaInteger(4)),
                    LuaKeyValueField(LuaString("device"), LuaString(currentPlatform().name)),
                    LuaKeyValueField(LuaString("app_version"), LuaString(MyukoBuildConfig.versionName)),
                ),
            ),
        )
        // server_sign returns (signature, nil) on success and (nil, message) when the callback
        // throws, so scripts get an error pair instead of an exception. Missing or non-string
        // arguments become empty strings. It is registered only when a callback is given.
        onServerSign?.let { sign ->
            lua.register("server_sign") { vals ->
                val scheme = (vals.getOrNull(0) as? LuaString)?.value ?: ""
                val arg = (vals.getOrNull(1) as? LuaString)?.value ?: ""
                try {
                    LuaMultiValue(listOf(LuaString(sign(scheme, arg)), LuaNil))
                } catch (e: Exception) {
                    LuaMultiValue(listOf(LuaNil, LuaString(e.message ?: "sign error")))
                }
            }
        }
        // The block runs only after HTTP support and server_sign are installed, so the script can
        // use both.
        return block(lua)
    }

    // Non-string values are dropped; non-tables give an empty map.
    private fun LuaValue.toHeadersMapOrEmpty(): Map<String, String> {
        val table = this as? LuaTable ?: return emptyMap()
        return buildMap {
            table.toStringKeyMap().forEach { (key, value) ->
                (value as? LuaString)?.let { put(key, it.value) }
            }
        }
    }

    // Returns null both when the function is undefined and when it returns nil, so the caller
    // treats the two cases the same and falls back.
    private fun tryCallEntry(engine: LuaRuntime, functionName: String, argsExpr: String): LuaValue? {
        if (!isCallableGlobal(engine, functionName)) return null
        val result = engine.execute("return $functionName($argsExpr)")
        return if (result != LuaNil) result else null
    }

    /**
     * 执行一次 Lua 运行。
     *
     * 未注入 HTTP 且启用共享客户端时复用共享 HttpClient（支持时附带上游 trace 头）；
     * 否则新建 HttpClient，执行结束后关闭。
     */
    fun executeLuaRuntime(
        onServerSign: ((String, String) -> String)?,
        injectedHttp: List<InjectedHttp>?,
        onHttpFailure: ((LuaHttpFailure) -> Unit)?,
        onHttpStatus: ((LuaHttpStatus) -> Unit)?,
        onLatency: ((Long) -> Unit)?,
        onUpstreamLatency: ((String?, Long) -> Unit)?,
        onSharedClient: ((Boolean) -> Unit)?,
        onTrace: ((String, Boolean) -> Unit)?,
        onBody: ((String) -> Unit)?,
        block: (LuaRuntime) -> LuaValue,
    ): LuaValue {
        // The shared client is used only without injected HTTP and when the flag provider returns
        // true; a throwing provider counts as false.
        if (injectedHttp == null) {
            val useSharedClient = runCatching { sharedClientEnabled() }.getOrDefault(false)
            if (useSharedClient) {
                onSharedClient?.invoke(true)
                // A trace id is registered only if onTrace is given and luaTraceSupported holds.
                val traceId = onTrace?.takeIf { luaTraceSupported }?.let { LuaUpstreamTrace.register(it) }
                try {
                    // The trace id travels as a fixed header on every request made by the default
                    // host.
                    val headers = traceId?.let { mapOf("X-Myuko-Lua-Trace" to it) } ?: emptyMap()
                    // The shared client is not closed here, only the trace registration is
                    // released in finally, even if the script throws.
                    return runLua(
                        luaResolveSharedHttpClient,
                        onServerSign,
                        null,
                        onHttpFailure,
                        onHttpStatus,
                        onLatency,
                        onUpstreamLatency,
                        onBody,
                        headers,
                        block,
                    )
                } finally {
                    if (traceId != null) LuaUpstreamTrace.unregister(traceId)
                }
            }
        }
        // Injected runs report neither client mode.
        if (injectedHttp == null) onSharedClient?.invoke(false)
        // The trace callback goes to the new client only without injected HTTP, and the status
        // callback is wired through newClientConfig.
        val client = newLuaResolveHttpClient(if (injectedHttp == null) onTrace else null, newClientConfig(onHttpStatus))
        // use closes the per-call client after the run, including when the block throws.
        return client.use {
            runLua(
                it,
                onServerSign,
                injectedHttp,
                onHttpFailure,
                onHttpStatus,
                onLatency,
                onUpstreamLatency,
                onBody,
                emptyMap(),
                block,
            )
        }
    }

    companion object {
        private val Logger = logger(PlayUrlResolveUseCase::class.simpleName ?: "logger")
    }
}

/**
 * Simple class names of causes that are reported as an upstream timeout (`source_timeout`).
 */
private val LUA_UPSTREAM_TIMEOUT_CAUSE_CLASSES: Set<String> = setOf(
    "SocketTimeoutException",
    "ConnectTimeoutException",
    "HttpRequestTimeoutException",
)

/**
 * Walks the cause chain and reports true when any link is an IOException (socket timeouts
 * included) or an UnresolvedAddressException.
 */
private fun hasNetworkFailure(cause: Throwable): Boolean {
    var current: Throwable? = cause
    while (current != null) {
        if (current is IOException || current is UnresolvedAddressException) return true
        current = current.cause
    }
    return false
}

/**
 * Same walk, returning the simple name of the first matching link nearest the top.
 */
private fun networkFailureClass(cause: Throwable): String? {
    var current: Throwable? = cause
    while (current != null) {
        if (current is IOException || current is UnresolvedAddressException) {
            return current::class.simpleName
        }
        current = current.cause
    }
    return null
}

/**
 * Logs this throwable and maps it to a [PlaybackError.Load.Failed] with diagnostic details.
 * [status] is only used when it belongs to the same host as [failure].
 */
fun Throwable.toPlaybackLoadError(
    logger: Logger,
    failure: LuaHttpFailure?,
    status: LuaHttpStatus?,
    bodyWasEmpty: Boolean,
): PlaybackError.Load {
    // Falls back from the message to the class name, then to a fixed text.
    val userMessage: String = message
        ?: this::class.simpleName
        ?: "未知播放解析异常"
    logger.e(this) { userMessage }
    // A status from a different host than the recorded failure is ignored; with no failure, any
    // status is kept.
    val matchedStatus = status?.takeIf { failure == null || failure.host == it.host }
    // Prefer the network exception in the cause chain, then the Lua HTTP failure's cause class.
    val causeClass = networkFailureClass(this)
        ?: failure?.causeClass
        ?: this::class.simpleName
    // A recorded Lua HTTP failure counts as a network failure even when the exception chain has no
    // IO error.
    val isNetworkFailure = hasNetworkFailure(this) || failure != null
    // Checks run in order: timeout class, 5xx, 4xx, network, then script parse. Example: a failure
    // with causeClass "SocketTimeoutException" gives source_timeout even if a 503 matched. A 503
    // with no timeout gives source_http_5xx. A plain script error with no network signs gives the
    // script-parse code.
    val diagnosticCode = when {
        causeClass in LUA_UPSTREAM_TIMEOUT_CAUSE_CLASSES -> "source_timeout"

        matchedStatus != null && matchedStatus.statusCode in 500..599 -> "source_http_5xx"

        matchedStatus != null && matchedStatus.statusCode in 400..499 -> "source_http_4xx"

        isNetworkFailure -> PlaybackLoadFailureReason.SourceNetwork.diagnosticCode

        else -> PlaybackLoadFailureReason.ScriptParse.diagnosticCode
    }
    // Every category except script parse, including timeouts and HTTP codes, is reported with the
    // SourceNetwork reason.
    val reason = when {
        diagnosticCode == PlaybackLoadFailureReason.ScriptParse.diagnosticCode ->
            PlaybackLoadFailureReason.ScriptParse

        else -> PlaybackLoadFailureReason.SourceNetwork
    }
    // The host comes from the failure first, then from the matched status. The duration is present
    // only when a failure was recorded.
    return PlaybackError.Load.Failed(
        reason = reason.reason,
        detail = PlaybackLoadFailureDetail(
            category = diagnosticCode,
            causeClass = causeClass,
            host = failure?.host ?: matchedStatus?.host,
            durationMs = failure?.durationMs,
            httpStatusCode = matchedStatus?.statusCode,
            upstreamEmptyBody = bodyWasEmpty,
        ),
    )
}
