/*
 * Runs SSDP discovery of UPnP devices as a cold Flow. It sends M-SEARCH bursts on a fixed schedule
 * and listens to search responses plus optional NOTIFY alive messages. Each message is filtered by
 * search type, and accepted headers go to a resolution pool, which downloads and parses the device
 * description and fetches SCPD capabilities before sending each device downstream. Known LAN
 * locations can be resolved directly alongside the search. All network resources are created
 * inside the callbackFlow and released in its finally block when the collector cancels or a
 * deadline closes the channel.
 */
package com.yy.myuko.feature.cast.ssdp

import android.content.Context
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.cast.compat.CastCompatConfig
import com.yy.myuko.feature.cast.compat.CastCompatSwitches
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Url
import io.ktor.http.isSuccess
import io.ktor.network.selector.SelectorManager
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * 每个搜索周期内重新发送 SSDP M-SEARCH 的毫秒偏移；每个周期长 10 秒。
 */
private val SEARCH_RETRANSMIT_DELAYS = longArrayOf(0L, 1000L, 3000L)

/**
 * 只在这些尝试序号中发送宽泛的 `ssdp:all`。
 */
private val BROAD_SEARCH_ATTEMPTS = setOf(1, 2)

/** Cache-Control 中 max-age 的上限（秒）。 */
private const val MAX_CACHE_CONTROL_SECONDS = 86_400L

/**
 * Matches a whole URN such as "urn:schemas-upnp-org:device:MediaRenderer:1", capturing the
 * category and type name, and requires a numeric version; values like "upnp:rootdevice" or
 * "ssdp:all" never match.
 */
private val SPECIFIC_SSDP_TYPE_PATTERN = Regex(
    pattern = "urn:[^:]+:(device|service):([^:]+):\\d+",
    option = RegexOption.IGNORE_CASE,
)

internal val discoveryLogger = logger("SsdpDiscovery")

/** 发现日志计时的起点。 */
private val discoveryClockOrigin = TimeSource.Monotonic.markNow()

/**
 * 发现匹配搜索类型的 UPnP 设备，直到收集端被取消。
 */
fun discoverDevices(
    mx: Int = 3,
    searchType: SearchType = SearchType.MediaRenderer,
    context: Context? = null,
    knownLocations: List<KnownDeviceLocation> = emptyList(),
    stats: SsdpDiscoveryStats? = null,
): Flow<DeviceInfo> = discoverDevicesWithDependencies(
    mx = mx,
    searchType = searchType,
    context = context,
    dependencies = DefaultSsdpDiscoveryDependencies,
    knownLocations = knownLocations,
    stats = stats,
).flowOn(Dispatchers.IO)

/**
 * 使用指定依赖执行发现。
 */
fun discoverDevicesWithDependencies(
    mx: Int,
    searchType: SearchType,
    context: Context?,
    dependencies: SsdpDiscoveryDependencies,
    knownLocations: List<KnownDeviceLocation>,
    stats: SsdpDiscoveryStats?,
): Flow<DeviceInfo> = runDeviceDiscovery(null, mx, searchType, context, dependencies, knownLocations, stats)

/**
 * MediaRenderer 搜索使用配置中的搜索目标，配置为空时回退到自身类型。
 */
fun discoverySearchTargets(
    searchType: SearchType,
    config: CastCompatConfig,
): List<String> = if (searchType == SearchType.MediaRenderer) {
    // The configured targets are used only for MediaRenderer; an empty config list falls back to
    // the renderer type alone, and other search types ignore the config.
    config.discoverySearchTargets.ifEmpty { listOf(searchType.value) }
} else {
    listOf(searchType.value)
}

/**
 * 256 KiB cap; callers read one extra byte so that an oversized body can be detected without
 * reading all of it.
 */
private const val SCPD_MAX_BYTES = 262_144

/**
 * 下载并解析 SCPD；失败时返回 null。
 */
internal suspend fun downloadServiceCapabilities(
    client: HttpClient,
    baseUrl: String,
    path: String,
    timeoutMillis: Long,
): ScpdServiceCapabilities? {
    // A blank path yields null without any network request.
    if (path.isBlank()) return null
    return try {
        val response = client.get(resolveUrl(baseUrl, path)) {
            timeout {
                // Connect time is capped at 3 s but never exceeds the overall timeout: 6000 gives
                // connect 3000 and request/socket 6000, while 1000 gives 1000 for all three.
                connectTimeoutMillis = minOf(3_000L, timeoutMillis)
                requestTimeoutMillis = timeoutMillis
                socketTimeoutMillis = timeoutMillis
            }
        }
        if (response.status.isSuccess()) {
            // Reading at most MAX+1 bytes means a body of exactly 262144 bytes is parsed, but any
            // larger body returns null.
            val bytes = response.bodyAsChannel().readBoundedPrefix(SCPD_MAX_BYTES + 1)
            if (bytes.size > SCPD_MAX_BYTES) null
            else parseScpdServiceCapabilities(bytes.decodeToString())
        } else {
            null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        discoveryLogger.w { "SCPD 能力探测失败: reason=${e.safeTypeName()}" }
        null
    }
}

/**
 * 下载设备描述 XML；非 2xx 响应时调用 [onHttpError] 并返回 null，其他失败也返回 null。
 */
private suspend fun downloadXmlContent(
    client: HttpClient,
    url: String,
    timeoutMillis: Long,
    onHttpError: () -> Unit,
): String? = try {
    val response = client.get(url) {
        timeout {
            connectTimeoutMillis = minOf(3_000L, timeoutMillis)
            requestTimeoutMillis = timeoutMillis
            socketTimeoutMillis = timeoutMillis
        }
    }
    // Only 2xx is parsed; other statuses call onHttpError so the caller can count them, while
    // exceptions below return null without calling it.
    if (response.status.value !in 200..299) {
        onHttpError()
        null
    } else {
        response.bodyAsText()
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}

private const val LOCATION_RESOLUTION_TIMEOUT_MS = 6_000L

/** 根据 SSDP 头中的设备描述 URL 下载并解析设备信息。 */
internal suspend fun processSsdpResponse(
    client: HttpClient,
    headers: Map<String, String>,
    timeoutMillis: Long,
    stats: SsdpDiscoveryStats? = null,
): DeviceInfo? {
    // Both headers are required; missing either returns null before any download. Keys are
    // lowercase because parseSsdpHeaders lowercases them.
    val locationUrl = headers["location"] ?: return null
    val usn = headers["usn"] ?: return null

    return downloadXmlContent(client, locationUrl, timeoutMillis) {
        stats?.descriptionHttpError()
    }?.let { xmlContent ->
        try {
            // descriptionOk is counted only after parsing succeeds; a parse exception counts as
            // descriptionParseError instead.
            parseXmlContent(locationUrl, xmlContent, usn).also { stats?.descriptionOk() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            stats?.descriptionParseError()
            discoveryLogger.w {
                "设备描述解析失败: reason=${e.safeTypeName()}"
            }
            null
        }
    }
}

/** 最多读取前 `maxBytes` 字节。 */
private suspend fun ByteReadChannel.readBoundedPrefix(maxBytes: Int): ByteArray {
    // The buffer is allocated at full size up front and trimmed with copyOf to the bytes actually
    // read.
    val target = ByteArray(maxBytes)
    var read = 0
    while (read < target.size) {
        // A negative count means the channel has ended, so the loop stops early; zero yields so
        // other coroutines can run before retrying.
        val size = readAvailable(target, read, target.size - read)
        when {
            size < 0 -> break
            size == 0 -> yield()
            else -> read += size
        }
    }
    return target.copyOf(read)
}

/** 下载并合入 AVTransport 与 RenderingControl 能力；两项独立失败时保留已成功项。 */
internal suspend fun resolveServiceCapabilities(
    client: HttpClient,
    info: DeviceInfo,
    timeoutMillis: Long = LOCATION_RESOLUTION_TIMEOUT_MS,
): DeviceInfo = coroutineScope {
    val avTransport = info.endpoints.avTransport
    val renderingControl = info.endpoints.renderingControl
    // Both capability downloads run concurrently inside coroutineScope; a missing endpoint starts
    // no request.
    val avDeferred = avTransport?.let { endpoint ->
        async { downloadServiceCapabilities(client, info.locationUrl, endpoint.scpdURL, timeoutMillis) }
    }
    val rcDeferred = renderingControl?.let { endpoint ->
        async { downloadServiceCapabilities(client, info.locationUrl, endpoint.scpdURL, timeoutMillis) }
    }
    // downloadServiceCapabilities turns every non-cancellation failure into null, so these awaits
    // only throw on cancellation, and one failure does not affect the other.
    val avCapabilities = avDeferred?.await()
    val rcCapabilities = rcDeferred?.await()
    // A failed or skipped download leaves that endpoint's actions (and playbackSpeeds for
    // AVTransport) null, while the other endpoint keeps its result.
    info.copy(
        endpoints = info.endpoints.copy(
            avTransport = avTransport?.copy(
                supportedActions = avCapabilities?.actions,
                supportedPlaybackSpeeds = avCapabilities?.playbackSpeeds,
            ),
            renderingControl = renderingControl?.copy(supportedActions = rcCapabilities?.actions),
        ),
    )
}

/** 解析一个位置，并在结束时向 [tracker] 报告是否成功交付了设备。 */
internal suspend fun resolveTrackedDevice(
    tracker: LocationResolutionTracker,
    headers: Map<String, String>,
    resolve: suspend (Map<String, String>) -> DeviceInfo?,
    onResolved: suspend (DeviceInfo) -> Unit,
) {
    // resolved becomes true only after onResolved returns, so the finally block reports false on a
    // null result, an exception or cancellation, and the tracker always hears about this location.
    var resolved = false
    try {
        val info = resolve(headers) ?: return
        onResolved(info)
        resolved = true
    } finally {
        tracker.complete(headers, resolved)
    }
}

@Suppress("LongParameterList", "LongMethod")
private fun runDeviceDiscovery(
    durationMs: Long?,
    mx: Int,
    type: SearchType,
    context: Context?,
    dependencies: SsdpDiscoveryDependencies,
    knownLocations: List<KnownDeviceLocation>,
    stats: SsdpDiscoveryStats?,
): Flow<DeviceInfo> = callbackFlow {
    // The compat config is read once here for search targets; the known-location switch below
    // reads it again.
    val searchTargets = discoverySearchTargets(type, CastCompatSwitches.current)
    val relaxedRendererFilter = usesRelaxedRendererFilter(type, searchTargets)
    // The lock is released in finally only if acquire returned true.
    val lock = dependencies.createNetworkLock(context)
    // These nullable vars let finally close only what was created before any setup failure.
    var selector: SelectorManager? = null
    var transport: RebindingSearchTransport? = null
    var listener: SsdpMessageSource? = null
    var client: HttpClient? = null
    var lockAcquired = false
    var pool: DeviceResolutionPool? = null
    try {
        lockAcquired = lock.acquire()
        stats?.lockAcquired(lockAcquired)

        val activeSelector = dependencies.createSelector()
        selector = activeSelector
        val activeTransport = dependencies.bindSearchTransport(activeSelector)
        // The transport is given a factory that binds a fresh search transport on the same
        // selector.
        val rebindingTransport = RebindingSearchTransport(
            initial = activeTransport,
            rebind = { dependencies.bindSearchTransport(activeSelector) },
        )
        transport = rebindingTransport
        val activeClient = dependencies.createHttpClient()
        client = activeClient
        // The alive listener is optional; any failure other than cancellation is logged and
        // discovery continues with active search only.
        listener = runCatching { dependencies.createAliveListener() }.getOrElse { e ->
            if (e is CancellationException) throw e
            discoveryLogger.w { "SSDP alive 监听不可用: reason=${e.safeTypeName()}" }
            null
        }
        val receiveStartedAt = TimeSource.Monotonic.markNow()

        // With a deadline, each resolution gets the remaining time, bounded to 1 to 6000 ms:
        // durationMs 10000 and elapsed 7500 gives 2500, and elapsed 12000 gives 1. The public
        // entry passes null, so it always uses 6000.
        val activePool = DeviceResolutionPool(
            scope = this,
            timeoutMillis = {
                durationMs?.let {
                    val elapsed = receiveStartedAt.elapsedNow().inWholeMilliseconds
                    minOf(
                        LOCATION_RESOLUTION_TIMEOUT_MS,
                        maxOf(it - elapsed, 1L),
                    )
                } ?: LOCATION_RESOLUTION_TIMEOUT_MS
            },
            resolve = { headers, timeout -> processSsdpResponse(activeClient, headers, timeout, stats) },
            emit = { info ->
                if (!relaxedRendererFilter || info.looksLikeRenderer()) {
                    send(resolveServiceCapabilities(activeClient, info))
                }
            },
            onResolutionStarted = { stats?.locationStarted() },
            onRetryQueued = { stats?.retryQueued() },
        )
        pool = activePool
        // Known locations are used only when the switch is on, and only private IPv4 hosts pass
        // the filter.
        val directLocations = if (CastCompatSwitches.current.discoveryKnownDirect) knownLocations else emptyList()
        directLocations
            .filter { isLanLocation(it.location) }
            .forEach { known ->
                launch {
                    // Each known location uses its own HttpClient, closed afterwards, with the
                    // fixed 6 s timeout and no stats; its result is handed to activePool.emit.
                    resolveTrackedDevice(
                        tracker = activePool.locations,
                        headers = mapOf("location" to known.location, "usn" to known.usn),
                        resolve = { headers ->
                            val knownClient = dependencies.createHttpClient()
                            try {
                                processSsdpResponse(knownClient, headers, LOCATION_RESOLUTION_TIMEOUT_MS)
                            } finally {
                                runCatching { knownClient.close() }
                            }
                        },
                        onResolved = { info -> activePool.emit(info) },
                    )
                }
            }
        // mx is clamped to 1..5, so 8 becomes 5 and 0 becomes 1.
        val searchMx = mx.coerceIn(1, 5)
        val searchJob = launch {
            runSearchSchedule(durationMs) { attempt ->
                discoveryLogger.d { "发送 M-SEARCH 批次: attempt=$attempt; mx=$searchMx; targets=$searchTargets" }
                sendSearchBurst(searchTargets, attempt) { target ->
                    rebindingTransport.sendSearchRequest(target, searchMx)
                    stats?.searchSent()
                }
            }
        }
        // The catch logs and ends only this stream, so a listener failure does not fail the flow
        // and merge keeps the other stream going.
        val aliveFlow = listener?.messages()?.catch { e ->
            if (e is CancellationException) throw e
            discoveryLogger.w { "SSDP alive 监听中断: reason=${e.safeTypeName()}" }
        }
        val responseFlow = rebindingTransport
            .messages()
            .catch { e ->
                if (e is CancellationException) throw e
                discoveryLogger.w { "SSDP 主动搜索中断: reason=${e.safeTypeName()}" }
            }
        val messageFlow = if (aliveFlow == null) responseFlow else merge(responseFlow, aliveFlow)
        val messageJob = launch {
            var firstRendererLogged = false
            messageFlow.collect { message ->
                val headers = parseDiscoveryMessage(message, type, searchTargets) ?: return@collect
                val renderer = ssdpTypeHint(headers) == SsdpTypeHint.Renderer
                stats?.messageAccepted(alive = message.startsWith("NOTIFY", ignoreCase = true))
                val queued = activePool.enqueue(headers)
                // The log fires once, for the first renderer the pool accepted. The elapsed time
                // counts from discoveryClockOrigin, set when this file's top-level values were
                // initialized, not from this discovery run.
                if (!firstRendererLogged && renderer && queued) {
                    firstRendererLogged = true
                    discoveryLogger.i {
                        val response = message.lines().firstOrNull().orEmpty()
                        val elapsed = discoveryClockOrigin.elapsedNow()
                        "收到首个 SSDP 设备响应: " +
                            "st=${headers["st"]}; nt=${headers["nt"]}; elapsedMs=${elapsed.inWholeMilliseconds}; " +
                            "response=${response.take(80)}"
                    }
                }
            }
        }
        // With a deadline, the channel is closed after it passes; with null, discovery runs until
        // the collector cancels.
        val durationJob = durationMs?.let { deadline ->
            launch {
                delay(deadline)
                this@callbackFlow.close()
            }
        }

        // On close, the jobs and pool are cancelled and sockets closed; the finally block closes
        // again through runCatching, which also covers setup failing before awaitClose.
        awaitClose {
            durationJob?.cancel()
            messageJob.cancel()
            searchJob.cancel()
            activePool.cancel()
            listener?.close()
            rebindingTransport.close()
        }
    } finally {
        pool?.cancel()
        listener?.runCatching { close() }
        transport?.runCatching { close() }
        client?.runCatching { close() }
        selector?.runCatching { close() }
        if (lockAcquired) {
            lock.release()
        }
    }
}

/**
 * Schedules bursts at offsets 0, 1000 and 3000 ms in each 10 s cycle. elapsedMs tracks the
 * scheduled time, so each delay is the gap to the next target. With a 12000 deadline, bursts run
 * at 0, 1000, 3000, 10000 and 11000, and 13000 returns. With no deadline it loops until cancelled.
 */
internal suspend fun runSearchSchedule(deadlineMs: Long?, searchBurst: suspend (attempt: Int) -> Unit) {
    var cycleOffset = 0L
    var elapsedMs = 0L
    while (deadlineMs == null || cycleOffset < deadlineMs) {
        // attempt is the index 0..2 within the cycle, so with BROAD_SEARCH_ATTEMPTS {1, 2}
        // ssdp:all is skipped at offset 0 and sent at 1000 and 3000.
        SEARCH_RETRANSMIT_DELAYS.forEachIndexed { attempt, delayFromCycle ->
            val targetMs = cycleOffset + delayFromCycle
            if (deadlineMs != null && targetMs >= deadlineMs) return
            delay(targetMs - elapsedMs)
            elapsedMs = targetMs
            searchBurst(attempt)
        }
        cycleOffset += 10_000L
    }
}

/**
 * Only the class simple name is logged; anonymous classes have none and fall back to the constant.
 */
private fun Throwable.safeTypeName(): String = this::class.simpleName ?: "UnknownFailure"

@JvmName("safeTypeNameOf")
internal fun safeTypeName(e: Throwable): String = e.safeTypeName()

/**
 * 只在指定尝试中发送 `ssdp:all`（所有目标都是 `ssdp:all` 时除外），相邻两次发送间隔 60 毫秒。
 */
internal suspend fun sendSearchBurst(
    searchTargets: List<String>,
    attempt: Int,
    send: suspend (String) -> Unit,
) {
    // When every target is ssdp:all it is sent on every attempt; an empty list also counts as
    // broadOnly but sends nothing.
    val broadOnly = searchTargets.all { it.equals("ssdp:all", ignoreCase = true) }
    var sentAny = false
    searchTargets.forEach { target ->
        val isBroadTarget = target.equals("ssdp:all", ignoreCase = true)
        // For [MediaRenderer, ssdp:all], attempt 0 sends only MediaRenderer, while attempts 1 and
        // 2 send both, 60 ms apart.
        val sendTarget = broadOnly || !isBroadTarget || attempt in BROAD_SEARCH_ATTEMPTS
        if (!sendTarget) return@forEach
        // The 60 ms gap is inserted only between sends actually made, never before the first.
        if (sentAny) delay(60)
        sentAny = true
        send(target)
    }
}

/** 从搜索响应的 `ST` 或 NOTIFY 的 `NT`（其次 `USN`）识别设备类型。 */
fun ssdpTypeHint(headers: Map<String, String>): SsdpTypeHint {
    val st = headers["st"]
    // ST wins over NT; a present but unclassifiable ST does not fall through to NT, only to USN.
    val hint = classifySsdpType(st ?: headers["nt"])
    if (hint != null) return hint
    val usn = headers["usn"]
    // The USN part after "::" is tried last, so
    // "uuid:x::urn:schemas-upnp-org:service:AVTransport:1" gives Renderer, and a USN without "::"
    // gives Unknown.
    return classifySsdpType(usn?.substringAfter("::", missingDelimiterValue = ""))
        ?: SsdpTypeHint.Unknown
}

/** 匹配 URN 的类别与类型名；忽略版本号。 */
private fun classifySsdpType(value: String?): SsdpTypeHint? {
    val match = SPECIFIC_SSDP_TYPE_PATTERN.matchEntire(value?.trim().orEmpty()) ?: return null
    val category = match.groupValues[1]
    val model = match.groupValues[2]
    // && binds tighter than ||, so only device:MediaRenderer or service:AVTransport count as
    // Renderer, at any version; any other matching URN is Other.
    val isRenderer = category.equals("device", ignoreCase = true) &&
        model.equals("MediaRenderer", ignoreCase = true) ||
        category.equals("service", ignoreCase = true) &&
        model.equals("AVTransport", ignoreCase = true)
    return if (isRenderer) SsdpTypeHint.Renderer else SsdpTypeHint.Other
}

/** 以 `USN` 的设备部分作为稳定标识，并附带 UPnP 的 BOOTID 与 CONFIGID。 */
internal fun Map<String, String>.toResolutionIdentity(
    fallbackKey: String,
): ResolutionIdentity {
    // "uuid:abc::urn:…" gives "uuid:abc"; a missing or blank USN device part falls back to
    // fallbackKey.
    val stableId = this["usn"]?.substringBefore("::")?.trim().orEmpty().ifEmpty { fallbackKey }
    return ResolutionIdentity(
        stableId,
        this["bootid.upnp.org"],
        this["configid.upnp.org"],
    )
}

/** MediaRenderer 搜索包含其他搜索目标时放宽响应头过滤。 */
fun usesRelaxedRendererFilter(
    searchType: SearchType,
    searchTargets: List<String>,
): Boolean = searchType == SearchType.MediaRenderer &&
    searchTargets.any { !it.equals(searchType.value, ignoreCase = true) }

/** 由 Cache-Control 的 max-age 计算租期（毫秒）；缺失或非法时按 1800 秒计算。 */
internal fun deviceLeaseMillis(headers: Map<String, String>): Long {
    // "max-age=1800" gives 1,800,000 ms; "max-age = \"90000\"" is clamped to 86400 s. A missing
    // header, an absent match or a number too large for Long gives 1800 s.
    val seconds = headers["cache-control"]?.let { cacheControl ->
        MAX_AGE_PATTERN
            .find(cacheControl)
            ?.groupValues
            ?.getOrNull(1)
            ?.toLongOrNull()
            ?.coerceIn(0L, MAX_CACHE_CONTROL_SECONDS)
    } ?: 1800L
    return seconds * 1_000L
}

/**
 * Caps at Long.MAX_VALUE instead of wrapping: (Long.MAX_VALUE - 10) + 20 gives Long.MAX_VALUE.
 */
internal fun saturatingAdd(value: Long, delta: Long): Long =
    if (delta > Long.MAX_VALUE - value) Long.MAX_VALUE else value + delta

/**
 * max-age must start the header value or follow a comma, optionally quoted, so another directive
 * merely ending in "max-age" does not match.
 */
private val MAX_AGE_PATTERN = Regex(
    pattern = """(?:^|,)\s*max-age\s*=\s*\"?(\d+)\"?""",
    option = RegexOption.IGNORE_CASE,
)

fun isLanLocation(location: String): Boolean {
    // A location that Url cannot parse is rejected.
    val host = runCatching { Url(location).host }.getOrNull() ?: return false
    // The return inside map exits isLanLocation itself, so hostnames and IPv6 hosts are rejected.
    val ipv4 = host.split('.').map { it.toIntOrNull() ?: return false }
    if (ipv4.size != 4 || ipv4.any { it !in 0..255 }) return false
    val first = ipv4[0]
    val second = ipv4[1]
    return first == 10 ||
        first == 172 && second in 16..31 ||
        first == 192 && second == 168 ||
        first == 169 && second == 254
}

/** 接受暴露 AVTransport，或明确声明 MediaRenderer 设备类型的设备。 */
fun DeviceInfo.looksLikeRenderer(): Boolean =
    endpoints.avTransport != null ||
        deviceType.contains("MediaRenderer", ignoreCase = true)

fun parseDiscoveryMessage(
    message: String,
    searchType: SearchType,
    searchTargets: List<String>,
): Map<String, String>? {
    val headers = message.parseSsdpHeaders()
    // LOCATION and USN are required for every message type, because resolution needs both.
    if (headers["location"].isNullOrBlank() || headers["usn"].isNullOrBlank()) return null
    val relaxedTypeFilter = usesRelaxedRendererFilter(searchType, searchTargets)
    return when {
        // Search responses are accepted whatever their ST, except in relaxed mode, where those
        // classified Other are dropped.
        message.startsWith("HTTP/1.1 200 OK", ignoreCase = true) -> {
            if (
                relaxedTypeFilter &&
                ssdpTypeHint(headers) == SsdpTypeHint.Other
            ) {
                null
            } else {
                headers
            }
        }
        // Only NOTIFY ssdp:alive is accepted; byebye and any other message yield null.
        message.startsWith("NOTIFY", ignoreCase = true) &&
            headers["nts"]?.equals("ssdp:alive", ignoreCase = true) == true -> {
            // In relaxed mode the NT class decides; otherwise NT must match the search type.
            val accepted = if (relaxedTypeFilter) {
                headers.acceptsRelaxedNotification(searchTargets)
            } else {
                matchesNotificationType(searchType, headers["nt"])
            }
            headers.takeIf { accepted }
        }
        else -> null
    }
}

/**
 * 放宽过滤时的 NOTIFY 判定：类型未知时，只有搜索目标中含宽泛目标才接受带 `NT` 的通知。
 */
private fun Map<String, String>.acceptsRelaxedNotification(searchTargets: List<String>): Boolean =
    when (ssdpTypeHint(this)) {
        SsdpTypeHint.Renderer -> true
        SsdpTypeHint.Other -> false
        // An unclassifiable NT such as upnp:rootdevice is accepted only if ssdp:all or
        // upnp:rootdevice is among the search targets.
        SsdpTypeHint.Unknown -> {
            val nt = get("nt")
            !nt.isNullOrBlank() && searchTargets.any(::isBroadSearchTarget)
        }
    }

/**
 * Splits at the first colon so values like URLs keep their own colons. Status lines such as
 * "HTTP/1.1 200 OK" have no colon and are skipped, and a repeated header keeps its last value.
 */
private fun String.parseSsdpHeaders(): Map<String, String> = lineSequence()
    .mapNotNull { line ->
        val separator = line.indexOf(':')
        if (separator <= 0) {
            null
        } else {
            line.take(separator)
                .trim()
                .lowercase() to line.substring(separator + 1).trim()
        }
    }
    .toMap()

private fun matchesNotificationType(
    searchType: SearchType,
    notificationType: String?,
): Boolean = when (searchType) {
    // ALL accepts any non-blank NT; the other types need NT equal to their value, ignoring case.
    SearchType.ALL -> !notificationType.isNullOrBlank()
    SearchType.MediaRenderer,
    SearchType.RootDevice,
    -> notificationType.equals(searchType.value, ignoreCase = true)
}

/**
 * Broad targets are ones whose NOTIFY types cannot be classified by the URN pattern.
 */
private fun isBroadSearchTarget(target: String): Boolean =
    target.equals("ssdp:all", ignoreCase = true) ||
        target.equals("upnp:rootdevice", ignoreCase = true)
