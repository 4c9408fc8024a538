/*
 * Sends UPnP SOAP control actions for AVTransport and RenderingControl services over Ktor and
 * turns the replies into typed UpnpResult values. Each action helper builds its argument XML with
 * buildArgs and goes through ServiceInfo.executeDeclaredActionResult or queryDeclaredActionResult.
 * Those return Unsupported when the service marks the action unsupported; otherwise they resolve
 * the control URL and call queryUpnpActionResult. That function puts a coroutine deadline on the
 * whole exchange, posts the envelope, reads a bounded body and sorts the reply into SOAP fault,
 * HTTP error or success; the execute variants then drop the body. Overloads without an HttpClient
 * build a client for one call and close it afterwards, while overloads taking a client reuse the
 * caller's.
 */
package com.yy.myuko.feature.cast.upnp

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.cast.castHttpEngine
import com.yy.myuko.feature.cast.ssdp.ActionSupport
import com.yy.myuko.feature.cast.ssdp.AVTransport
import com.yy.myuko.feature.cast.ssdp.AvTransportAction
import com.yy.myuko.feature.cast.ssdp.RenderingControl
import com.yy.myuko.feature.cast.ssdp.RenderingControlAction
import com.yy.myuko.feature.cast.ssdp.ServiceInfo
import com.yy.myuko.feature.cast.ssdp.resolveUrl
import com.yy.myuko.feature.cast.ssdp.tagValue
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlin.time.TimeSource
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

/**
 * Warnings about failed or timed-out actions go to upnpLogger; per-action timing lines and the
 * traces of mute, volume and position parsing go to castDebugLogger.
 */
private val upnpLogger = logger("UpnpAction")
private val castDebugLogger = logger("CastDebug")

/**
 * Each pair becomes one element, in the given order, joined by newlines, with only the value
 * escaped, so keys must already be valid element names; "InstanceID" to "0" gives
 * <InstanceID>0</InstanceID>.
 */
private fun buildArgs(vararg pairs: Pair<String, String>): String =
    pairs.joinToString("\n") { (key, value) -> "<$key>${value.escapeXmlBasic()}</$key>" }

/**
 * Builds the DIDL-Lite item sent as CurrentURIMetaData, with the title, a UPnP class chosen from
 * the media type, and a res element carrying the URL and its protocolInfo.
 */
fun createMetadata(
    title: String,
    episodeLabel: String,
    mediaUrl: String,
    mimeType: String?,
    dlnaFlags: Boolean
): String {
    // With title "Show" and label "EP 3" the title becomes "Show - EP 3"; an empty label leaves
    // the title alone.
    val displayTitle = if (episodeLabel.isNotEmpty()) "$title - $episodeLabel" else title
    val escapedTitle = displayTitle.escapeXmlContent()
    val escapedUrl = mediaUrl.escapeXmlBasic()
    // A caller-supplied mime type wins; otherwise the type is guessed from the URL's extension,
    // and either way it is lower-cased before use.
    val type = normalizeMediaType(mimeType ?: inferMediaType(mediaUrl))
    val baseMime = type.toString()
    val escapedMime = baseMime.escapeXmlContent()
    // With dlnaFlags the fourth protocolInfo field carries a fixed DLNA parameter string; without
    // it the field is the wildcard "*".
    val profileExtras = if (dlnaFlags) "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000" else "*"
    val upnpClass = if (
        type.contentType.equals("video", ignoreCase = true) ||
        type.contentSubtype.contains("mpegurl", ignoreCase = true)
    ) "object.item.videoItem" else "object.item.audioItem.musicTrack"
    // This whole document is later passed through buildArgs as the CurrentURIMetaData value and
    // escaped again. An & in the media URL becomes &amp; here and &amp;amp; in the SOAP body, and
    // the device unescapes once to get this XML back.
    return """<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/">
    <item id="1" parentID="0" restricted="1">
        <dc:title>$escapedTitle</dc:title>
        <upnp:class>$upnpClass</upnp:class>
        <res protocolInfo="http-get:*:$escapedMime:$profileExtras">$escapedUrl</res>
    </item>
</DIDL-Lite>"""
}

/**
 * & must be replaced first; doing it after the other two would turn their output into &amp;lt; and
 * &amp;gt;.
 */
private fun String.escapeXmlBasic(): String = replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")

/**
 * Adds quote and apostrophe escaping for the title and the mime string; the mime text sits inside
 * the double-quoted protocolInfo attribute, where a raw quote would end the attribute.
 */
private fun String.escapeXmlContent(): String = escapeXmlBasic()
    .replace("\"", "&quot;")
    .replace("'", "&apos;")

/**
 * Builds a client for this call on castHttpEngine with 3 s connect and 5 s request and socket
 * limits, runs the HttpClient extension, and closes the client through use; onStartedMs is the
 * time spent building the client, reported in the timing line.
 */
suspend fun executeUpnpActionResult(url: String, request: ActionRequest): UpnpResult<Unit> {
    val overallStarted = TimeSource.Monotonic.markNow()
    return io.ktor.client.HttpClient(castHttpEngine) {
        install(io.ktor.client.plugins.HttpTimeout) {
            connectTimeoutMillis = 3_000
            requestTimeoutMillis = 5_000
            socketTimeoutMillis = 5_000
        }
    }.use { client ->
        client.executeUpnpActionResult(
            url = url,
            request = request,
            onStartedMs = overallStarted.elapsedNow().inWholeMilliseconds
        )
    }
}

/**
 * Fills a buffer of max bytes and returns a copy trimmed to what was read. A negative count means
 * the channel closed, which ends the loop early. A zero count yields and retries. With max 10 and
 * a 4-byte body followed by close, the result has 4 bytes.
 */
private suspend fun ByteReadChannel.readPrefix(max: Int): ByteArray {
    val buf = ByteArray(max)
    var total = 0
    while (total < max) {
        val read = readAvailable(buf, total, max - total)
        if (read < 0) break
        if (read == 0) {
            yield()
            continue
        }
        total += read
    }
    return buf.copyOf(total)
}

/**
 * Runs the full query with the same limits and replaces a successful body with Unit; NoData,
 * Unsupported and Failure pass through unchanged. The default limit is 256 * 1024 = 262144 bytes.
 */
suspend fun HttpClient.executeUpnpActionResult(
    url: String,
    request: ActionRequest,
    timeoutMs: Long = 5_000,
    maxResponseBytes: Int = 256 * 1024,
    onStartedMs: Long? = null,
    onDebug: (String) -> Unit = ::logUpnpActionTiming
): UpnpResult<Unit> {
    val result = queryUpnpActionResult(url, request, timeoutMs, maxResponseBytes, onStartedMs, onDebug)
    return when (result) {
        is UpnpResult.Success -> UpnpResult.Success(Unit)
        UpnpResult.NoData -> UpnpResult.NoData
        UpnpResult.Unsupported -> UpnpResult.Unsupported
        is UpnpResult.Failure -> result
    }
}

/**
 * Posts the SOAP envelope and records the status and first-byte time in probe before the body is
 * read, so the timing line has them even when reading fails.
 */
private suspend fun HttpClient.executeUpnpActionWithinLimits(
    url: String,
    request: ActionRequest,
    timeoutMs: Long,
    maxResponseBytes: Int,
    probe: UpnpActionProbe
): UpnpResult<String> {
    // Strip a leading byte order mark and whitespace so the XML declaration comes first.
    val soapBody = request.soapEnvelope().removePrefix("\uFEFF").trimStart()
    // runCatching also catches cancellation, so it is rethrown before anything is classified;
    // otherwise a cancelled call, or the caller's deadline, would be reported as a network
    // failure.
    val response = runCatching {
        post(url) {
            timeout {
                // These per-request values override the client-wide HttpTimeout settings; connect
                // is capped at 3000 ms, so timeoutMs 1000 gives a 1000 ms connect limit and
                // timeoutMs 8000 gives 3000 ms.
                connectTimeoutMillis = minOf(3_000L, timeoutMs)
                requestTimeoutMillis = timeoutMs
                socketTimeoutMillis = timeoutMs
            }
            header("Content-Type", "text/xml; charset=\"utf-8\"")
            // The SOAPACTION value is the service type and action joined by # and wrapped in
            // double quotes.
            header("SOAPACTION", "\"${request.serviceType}#${request.action}\"")
            setBody(soapBody)
        }
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        // Ktor's request timeout maps to the same Timeout failure as the coroutine deadline; any
        // other error becomes Network holding the throwable, and only its class name is logged.
        if (error is HttpRequestTimeoutException) {
            upnpLogger.w { "UPnP 动作超时: action=${request.action}" }
            return UpnpResult.Failure(UpnpFailure.Timeout)
        }
        upnpLogger.w { "UPnP 请求或响应接收失败: action=${request.action}, reason=${safeTypeName(error)}" }
        return UpnpResult.Failure(UpnpFailure.Network(error))
    }
    probe.httpStatus = response.status.value
    // Computed from Ktor's request and response timestamps and clamped at zero in case they are
    // out of order.
    probe.firstByteMs = (response.responseTime.timestamp - response.requestTime.timestamp).coerceAtLeast(0L)
    val status = response.status
    val channel = response.bodyAsChannel()
    // The body read still falls under the caller's withTimeoutOrNull deadline, so timeoutMs bounds
    // sending and reading together.
    return readUpnpResponse(status, channel, request.action, maxResponseBytes)
}

/**
 * Each getter below queries through a client built for the call, then mapSuccess applies its
 * parser, so Failure, NoData and Unsupported pass through untouched.
 */
suspend fun getMediaInfoResult(transport: AVTransport, controlUrl: String): UpnpResult<CurrentMediaInfo> =
    transport.queryDeclaredActionResult(
        url = controlUrl,
        actionName = AvTransportAction.GetMediaInfo.actionName,
        arguments = buildArgs("InstanceID" to "0")
    ).mapSuccess { parseMediaInfoResult(it) }

/**
 * Mute and volume queries also name the Master channel besides InstanceID 0.
 */
suspend fun getMuteResult(rendering: RenderingControl, controlUrl: String): UpnpResult<Boolean> =
    rendering.queryDeclaredActionResult(
        url = controlUrl,
        actionName = RenderingControlAction.GetMute.actionName,
        arguments = buildArgs(
            "InstanceID" to "0",
            "Channel" to "Master"
        )
    ).mapSuccess { parseMuteResult(it) }

suspend fun getPositionInfoResult(transport: AVTransport, controlUrl: String): UpnpResult<PlaybackProgress> =
    transport.queryDeclaredActionResult(
        url = controlUrl,
        actionName = AvTransportAction.GetPositionInfo.actionName,
        arguments = buildArgs("InstanceID" to "0")
    ).mapSuccess { parsePositionInfoResult(it) }

suspend fun getTransportInfo(transport: AVTransport, controlUrl: String): UpnpResult<TransportState> =
    transport.queryDeclaredActionResult(
        url = controlUrl,
        actionName = AvTransportAction.GetTransportInfo.actionName,
        arguments = buildArgs("InstanceID" to "0")
    ).mapSuccess { parseTransportState(it) }

suspend fun getVolumeResult(rendering: RenderingControl, controlUrl: String): UpnpResult<Int> =
    rendering.queryDeclaredActionResult(
        url = controlUrl,
        actionName = RenderingControlAction.GetVolume.actionName,
        arguments = buildArgs(
            "InstanceID" to "0",
            "Channel" to "Master"
        )
    ).mapSuccess { parseVolumeResult(it) }

fun inferMediaType(mediaUrl: String): String {
    val path = mediaUrl.substringBefore('?').substringBefore('#')
    return when {
        path.endsWith(".mp4", ignoreCase = true) || path.endsWith(".m4v", ignoreCase = true) -> "video/mp4"
        path.endsWith(".mkv", ignoreCase = true) -> "video/x-matroska"
        path.endsWith(".m3u8", ignoreCase = true) || path.endsWith(".m3u", ignoreCase = true) ->
            "application/vnd.apple.mpegurl"
        path.endsWith(".mp3", ignoreCase = true) -> "audio/mpeg"
        path.endsWith(".ts", ignoreCase = true) -> "video/mp2t"
        else -> "video/mp4"
    }
}

/**
 * Default onDebug sink for the timing lines built in queryUpnpActionResult.
 */
private fun logUpnpActionTiming(line: String) {
    castDebugLogger.d { line }
}

/**
 * Always returns Success; a missing or blank CurrentURI becomes a null URI rather than NoData.
 */
fun parseMediaInfoResult(body: String): UpnpResult<CurrentMediaInfo> {
    val currentUri = body.tagValue("CurrentURI")?.trim() ?: ""
    return UpnpResult.Success(CurrentMediaInfo(currentUri.takeIf { it.isNotEmpty() }))
}

/**
 * A trimmed, lower-cased value of 1/true/yes means muted and 0/false/no means unmuted, so " TRUE "
 * gives true; a missing value is NoData and any other text is a Protocol failure.
 */
fun parseMuteResult(body: String): UpnpResult<Boolean> {
    val rawMute = body.tagValue("CurrentMute")?.trim()
    if (rawMute.isNullOrEmpty()) {
        castDebugLogger.d { "UPnP GetMute 响应无 CurrentMute: rawMute=$rawMute" }
        return UpnpResult.NoData
    }
    val muted = when (rawMute.lowercase()) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> {
            castDebugLogger.d { "UPnP GetMute 响应值异常: rawMute=$rawMute" }
            return UpnpResult.Failure(UpnpFailure.Protocol("CurrentMute 格式无效"))
        }
    }
    castDebugLogger.d { "UPnP GetMute 响应: rawMute=$rawMute, muted=$muted" }
    return UpnpResult.Success(muted)
}

/**
 * RelTime is required: absent, blank or NOT_IMPLEMENTED gives NoData, and unparseable text gives a
 * Protocol failure. TrackDuration is optional when unavailable but fails the whole result when
 * present and malformed. RelTime 0:01:05 with TrackDuration 0:24:00 yields Success(65, 1440).
 */
fun parsePositionInfoResult(body: String): UpnpResult<PlaybackProgress> {
    val rawPosition = body.tagValue("RelTime")
    if (isUnavailableUpnpValue(rawPosition)) return UpnpResult.NoData
    val positionSeconds = parseUpnpDuration(rawPosition)
        ?: return UpnpResult.Failure(UpnpFailure.Protocol("RelTime 格式无效"))
    val rawDuration = body.tagValue("TrackDuration")
    val durationSeconds = if (isUnavailableUpnpValue(rawDuration)) {
        null
    } else {
        parseUpnpDuration(rawDuration)
            ?: return UpnpResult.Failure(UpnpFailure.Protocol("TrackDuration 格式无效"))
    }
    // A missing or non-positive duration is only logged; the position is still returned with
    // whatever duration was parsed.
    if (durationSeconds == null || durationSeconds <= 0) {
        castDebugLogger.d {
            "GetPositionInfo 时长异常: rawPosition=$rawPosition, rawDuration=$rawDuration, " +
                "parsedPositionSeconds=$positionSeconds, parsedDurationSeconds=$durationSeconds"
        }
    }
    return UpnpResult.Success(PlaybackProgress(positionSeconds, durationSeconds))
}

/**
 * The word "Fault" anywhere, in any case, triggers the check. A non-numeric errorCode becomes
 * null, and a reply with neither errorCode nor errorDescription is treated as a normal reply.
 */
fun parseSoapFault(body: String): UpnpFault? {
    if (!body.contains("Fault", ignoreCase = true)) return null
    val code = body.tagValue("errorCode")?.toIntOrNull()
    val description = body.tagValue("errorDescription")
    if (code == null && description == null) return null
    return UpnpFault(code, description)
}

fun parseTransportState(body: String): UpnpResult<TransportState> {
    val rawState = body.tagValue("CurrentTransportState")?.trim()
    if (rawState.isNullOrEmpty()) return UpnpResult.NoData
    // Matching ignores case, and an unrecognized state keeps its trimmed original text inside
    // Unknown instead of failing.
    val state: TransportState = when (rawState.uppercase()) {
        "PLAYING" -> TransportState.Playing
        "PAUSED_PLAYBACK" -> TransportState.PausedPlayback
        "STOPPED" -> TransportState.Stopped
        "TRANSITIONING" -> TransportState.Transitioning
        "NO_MEDIA_PRESENT" -> TransportState.NoMediaPresent
        else -> TransportState.Unknown(rawState)
    }
    return UpnpResult.Success(state)
}

/** Parses an H:MM:SS[.fraction] UPnP time value into whole seconds. */
fun parseUpnpDuration(value: String?): Int? {
    val trimmed = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    if (trimmed.equals("NOT_IMPLEMENTED", ignoreCase = true)) return null
    // Any fraction after the first dot is dropped, so "1:02:03.500" gives 3600 + 120 + 3 = 3723;
    // "02:03" has only two parts and gives null.
    val parts = trimmed.substringBefore('.').split(':')
    if (parts.size != 3) return null
    val hours = parts[0].toIntOrNull() ?: return null
    val minutes = parts[1].toIntOrNull() ?: return null
    val seconds = parts[2].toIntOrNull() ?: return null
    // Hours need only be non-negative, while minutes and seconds must fall in 0..59, so "0:60:00"
    // is rejected.
    if (hours < 0 || minutes !in 0..59 || seconds !in 0..59) return null
    return hours * 3600 + minutes * 60 + seconds
}

/**
 * Accepts only whole numbers 0..100; "101" or "50.5" is a Protocol failure, and a missing value is
 * NoData.
 */
fun parseVolumeResult(body: String): UpnpResult<Int> {
    val rawVolume = body.tagValue("CurrentVolume")?.trim()
    if (rawVolume.isNullOrEmpty()) {
        castDebugLogger.d { "UPnP GetVolume 响应无 CurrentVolume: rawVolume=$rawVolume" }
        return UpnpResult.NoData
    }
    val volume = rawVolume.toIntOrNull()?.takeIf { it in 0..100 }
    if (volume == null) {
        castDebugLogger.d { "UPnP GetVolume 响应值异常: rawVolume=$rawVolume, acceptedRange=0..100" }
        return UpnpResult.Failure(UpnpFailure.Protocol("CurrentVolume 格式无效"))
    }
    castDebugLogger.d { "UPnP GetVolume 响应: rawVolume=$rawVolume, parsedVolume=$volume" }
    return UpnpResult.Success(volume)
}

/**
 * The execute helpers below send their action through a client built for the call and report only
 * the outcome, not the body.
 */
suspend fun pauseResult(transport: AVTransport, controlUrl: String): UpnpResult<Unit> =
    transport.executeDeclaredActionResult(
        url = controlUrl,
        actionName = AvTransportAction.Pause.actionName,
        arguments = buildArgs("InstanceID" to "0")
    )

/**
 * Collapses the result to a Boolean, so NoData, Unsupported and every Failure all read as false.
 */
suspend fun play(transport: AVTransport, controlUrl: String): Boolean = playResult(transport, controlUrl) is UpnpResult.Success

suspend fun playResult(transport: AVTransport, controlUrl: String): UpnpResult<Unit> =
    playResult(transport, controlUrl, speed = "1")

/**
 * Returns the raw reply body, or null for every non-success outcome, dropping the reason.
 */
suspend fun queryUpnpAction(url: String, request: ActionRequest): String? =
    when (val result = queryUpnpActionResult(url, request)) {
        is UpnpResult.Success -> result.value
        else -> null
    }

/**
 * Core of every action: checks the limits, runs the exchange under a deadline, and reports each
 * outcome to UpnpActionObserver and onDebug.
 */
suspend fun HttpClient.queryUpnpActionResult(
    url: String,
    request: ActionRequest,
    timeoutMs: Long = 5_000,
    maxResponseBytes: Int = 256 * 1024,
    onStartedMs: Long? = null,
    onDebug: (String) -> Unit = ::logUpnpActionTiming
): UpnpResult<String> {
    require(timeoutMs > 0L)
    // Int.MAX_VALUE is excluded because readUpnpResponse asks readPrefix for maxResponseBytes + 1
    // bytes, which would overflow.
    require(maxResponseBytes in 1 until Int.MAX_VALUE)
    val started = TimeSource.Monotonic.markNow()
    val probe = UpnpActionProbe()
    val target = upnpTargetForLog(url)
    // Each of the three exits below (cancellation, deadline, returned result) reports once.
    // onStartedMs is null when a caller's client is used, and that is logged as false with -1.
    val reportOutcome: (String) -> Unit = { outcome ->
        UpnpActionObserver.notify(request.action, url, outcome)
        onDebug(
            upnpActionTimingLine(
                request.action,
                target,
                onStartedMs != null,
                onStartedMs ?: -1L,
                probe.firstByteMs,
                started.elapsedNow().inWholeMilliseconds,
                probe.httpStatus,
                outcome
            )
        )
    }
    val result = try {
        // The inner catch blocks rethrow cancellation, so the deadline's own timeout reaches
        // withTimeoutOrNull and becomes null. The catch here therefore only sees cancellation from
        // outside, which is reported and rethrown.
        withTimeoutOrNull(timeoutMs) {
            executeUpnpActionWithinLimits(url, request, timeoutMs, maxResponseBytes, probe)
        }
    } catch (e: CancellationException) {
        reportOutcome("cancelled")
        throw e
    }
    // Null means the coroutine deadline passed; it is reported and returned as the same Timeout
    // failure that Ktor's timeout produces.
    if (result == null) {
        upnpLogger.w { "UPnP 动作超时: action=${request.action}" }
        reportOutcome(upnpResultForLog(UpnpResult.Failure(UpnpFailure.Timeout)))
        return UpnpResult.Failure(UpnpFailure.Timeout)
    }
    reportOutcome(upnpResultForLog(result))
    return result
}

/**
 * Same one-call client setup as the execute variant, but keeps the body for parsing.
 */
private suspend fun queryUpnpActionResult(url: String, request: ActionRequest): UpnpResult<String> {
    val overallStarted = TimeSource.Monotonic.markNow()
    return io.ktor.client.HttpClient(castHttpEngine) {
        install(io.ktor.client.plugins.HttpTimeout) {
            connectTimeoutMillis = 3_000
            requestTimeoutMillis = 5_000
            socketTimeoutMillis = 5_000
        }
    }.use { client ->
        client.queryUpnpActionResult(
            url = url,
            request = request,
            onStartedMs = overallStarted.elapsedNow().inWholeMilliseconds
        )
    }
}

/**
 * Checks size first, then SOAP fault, then HTTP status. A fault body sent with an error status is
 * therefore reported as SoapFault or Unsupported rather than a bare HttpStatus failure.
 */
suspend fun readUpnpResponse(
    status: HttpStatusCode,
    channel: ByteReadChannel,
    requestedAction: String,
    maxResponseBytes: Int
): UpnpResult<String> {
    // Read one byte past the limit so an oversized body can be detected.
    val delimitedResponse = try {
        // With the default 262144-byte limit this asks for 262145 bytes; a body of exactly 262144
        // passes, and anything longer is rejected below.
        channel.readPrefix(max = maxResponseBytes + 1)
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        if (error is io.ktor.client.plugins.HttpRequestTimeoutException) {
            upnpLogger.w { "UPnP 动作超时: action=$requestedAction" }
            return UpnpResult.Failure(UpnpFailure.Timeout)
        }
        upnpLogger.w {
            "UPnP 响应读取失败: action=$requestedAction, status=${status.value}, reason=${safeTypeName(error)}"
        }
        return UpnpResult.Failure(UpnpFailure.ResponseRead(error))
    }
    if (delimitedResponse.size > maxResponseBytes) {
        upnpLogger.w {
            "UPnP 响应过大: action=$requestedAction, status=${status.value}, limit=$maxResponseBytes"
        }
        return UpnpResult.Failure(UpnpFailure.ResponseTooLarge(maxResponseBytes))
    }
    // decodeToString reads the bytes as UTF-8.
    val xml = delimitedResponse.decodeToString()
    val fault = parseSoapFault(xml)
    if (fault != null) {
        upnpLogger.w {
            "UPnP 动作失败: action=$requestedAction, status=${status.value}, errorCode=${fault.code}, errorDesc=${fault.description}"
        }
        // An invalid-action fault means the device lacks the action, which is reported as
        // Unsupported rather than a failure.
        if (fault.isInvalidAction()) return UpnpResult.Unsupported
        return UpnpResult.Failure(UpnpFailure.SoapFault(fault))
    }
    if (!status.isSuccess()) {
        upnpLogger.w { "UPnP HTTP 状态失败: action=$requestedAction, status=${status.value}" }
        return UpnpResult.Failure(UpnpFailure.HttpStatus(status.value))
    }
    return UpnpResult.Success(xml)
}

/**
 * Logs only the exception's class name, never its message; a class with no simple name, such as an
 * anonymous one, gives "UnknownFailure".
 */
private fun safeTypeName(error: Throwable): String = error::class.simpleName ?: "UnknownFailure"

/**
 * The target is sent as given, only XML-escaped, so the caller must format it to suit the chosen
 * unit, which defaults to REL_TIME.
 */
suspend fun seekResult(
    transport: AVTransport,
    controlUrl: String,
    target: String,
    unit: String = "REL_TIME"
): UpnpResult<Unit> {
    return transport.executeDeclaredActionResult(
        url = controlUrl,
        actionName = AvTransportAction.Seek.actionName,
        arguments = buildArgs(
            "InstanceID" to "0",
            "Unit" to unit,
            "Target" to target
        )
    )
}

/**
 * A null metaXml sends an empty CurrentURIMetaData element.
 */
suspend fun setAVTransportURIResult(
    transport: AVTransport,
    controlUrl: String,
    currentUri: String,
    metaXml: String?
): UpnpResult<Unit> =
    transport.executeDeclaredActionResult(
        url = controlUrl,
        actionName = AvTransportAction.SetAvTransportUri.actionName,
        arguments = buildArgs(
            "InstanceID" to "0",
            "CurrentURI" to currentUri,
            "CurrentURIMetaData" to (metaXml ?: "")
        )
    )

/**
 * Both branches send the same arguments with empty metadata; a null client falls back to a client
 * built for the call.
 */
suspend fun setAVTransportURIWithoutMetadataResult(
    transport: AVTransport,
    client: HttpClient?,
    controlUrl: String,
    currentUri: String
): UpnpResult<Unit> {
    return if (client != null) {
        transport.executeDeclaredActionResult(
            client = client,
            url = controlUrl,
            actionName = AvTransportAction.SetAvTransportUri.actionName,
            arguments = buildArgs(
                "InstanceID" to "0",
                "CurrentURI" to currentUri,
                "CurrentURIMetaData" to ""
            )
        )
    } else {
        transport.executeDeclaredActionResult(
            url = controlUrl,
            actionName = AvTransportAction.SetAvTransportUri.actionName,
            arguments = buildArgs(
                "InstanceID" to "0",
                "CurrentURI" to currentUri,
                "CurrentURIMetaData" to ""
            )
        )
    }
}

/**
 * DesiredMute is sent as "1" or "0".
 */
private fun setMuteArgs(muted: Boolean): String = buildArgs(
    "InstanceID" to "0",
    "Channel" to "Master",
    "DesiredMute" to muted.toUpnpBoolean()
)

/**
 * Logs the desired state before the call and the result after it; also leaves the returned result
 * unchanged.
 */
suspend fun setMuteResult(
    rendering: RenderingControl,
    controlUrl: String,
    muted: Boolean
): UpnpResult<Unit> {
    castDebugLogger.d {
        "UPnP SetMute 请求: desiredMute=${muted.toUpnpBoolean()}, locationUrl=$controlUrl"
    }
    return rendering.executeDeclaredActionResult(
        url = controlUrl,
        actionName = RenderingControlAction.SetMute.actionName,
        arguments = setMuteArgs(muted)
    ).also { result ->
        castDebugLogger.d {
            "UPnP SetMute 响应: desiredMute=${muted.toUpnpBoolean()}, result=$result"
        }
    }
}

/**
 * The volume is sent as decimal text with no range check here, while parseVolumeResult accepts
 * only 0..100 on the way back.
 */
suspend fun setVolumeResult(
    rendering: RenderingControl,
    controlUrl: String,
    volume: Int
): UpnpResult<Unit> {
    castDebugLogger.d {
        "UPnP SetVolume 请求: desiredVolume=$volume, locationUrl=$controlUrl"
    }
    return rendering.executeDeclaredActionResult(
        url = controlUrl,
        actionName = RenderingControlAction.SetVolume.actionName,
        arguments = buildArgs(
            "InstanceID" to "0",
            "Channel" to "Master",
            "DesiredVolume" to volume.toString()
        )
    ).also { result ->
        castDebugLogger.d {
            "UPnP SetVolume 响应: desiredVolume=$volume, result=$result"
        }
    }
}

suspend fun stopResult(transport: AVTransport, controlUrl: String): UpnpResult<Unit> =
    transport.executeDeclaredActionResult(
        url = controlUrl,
        actionName = AvTransportAction.Stop.actionName,
        arguments = buildArgs("InstanceID" to "0")
    )

/**
 * The speed text is sent as given inside the Speed element.
 */
suspend fun playResult(transport: AVTransport, controlUrl: String, speed: String): UpnpResult<Unit> =
    transport.executeDeclaredActionResult(
        url = controlUrl,
        actionName = AvTransportAction.Play.actionName,
        arguments = buildArgs(
            "InstanceID" to "0",
            "Speed" to speed
        )
    )

/**
 * A null client falls back to the overload that builds a client for the call.
 */
suspend fun stopResult(transport: AVTransport, client: HttpClient?, controlUrl: String): UpnpResult<Unit> =
    if (client != null) {
        transport.executeDeclaredActionResult(
            client = client,
            url = controlUrl,
            actionName = AvTransportAction.Stop.actionName,
            arguments = buildArgs("InstanceID" to "0")
        )
    } else {
        stopResult(transport, controlUrl)
    }

/**
 * The metadata is built from the same URI that is set as CurrentURI, then sent through a client
 * built for the call.
 */
suspend fun setAVTransportURIResult(
    transport: AVTransport,
    controlUrl: String,
    currentUri: String,
    title: String,
    episodeLabel: String,
    mimeType: String?,
    dlnaFlags: Boolean
): UpnpResult<Unit> =
    setAVTransportURIResult(
        transport,
        controlUrl,
        currentUri,
        createMetadata(title, episodeLabel, currentUri, mimeType, dlnaFlags)
    )

/**
 * Same as the overload above, but reuses the caller's client.
 */
suspend fun setAVTransportURIResult(
    transport: AVTransport,
    client: HttpClient,
    controlUrl: String,
    currentUri: String,
    title: String,
    episodeLabel: String,
    mimeType: String?,
    dlnaFlags: Boolean
): UpnpResult<Unit> =
    transport.executeDeclaredActionResult(
        client = client,
        url = controlUrl,
        actionName = AvTransportAction.SetAvTransportUri.actionName,
        arguments = buildArgs(
            "InstanceID" to "0",
            "CurrentURI" to currentUri,
            "CurrentURIMetaData" to createMetadata(title, episodeLabel, currentUri, mimeType, dlnaFlags)
        )
    )

/**
 * Same parsing as the per-call getTransportInfo, but reuses the caller's client.
 */
suspend fun getTransportInfo(
    transport: AVTransport,
    client: HttpClient,
    controlUrl: String
): UpnpResult<TransportState> =
    transport.queryDeclaredActionResult(
        client = client,
        url = controlUrl,
        actionName = AvTransportAction.GetTransportInfo.actionName,
        arguments = buildArgs("InstanceID" to "0")
    ).mapSuccess { parseTransportState(it) }

/**
 * Only an explicit Unsupported short-circuits; any other ActionSupport value lets the request go
 * out. The target is resolved from url together with the service's controlURL.
 */
private suspend fun ServiceInfo.executeDeclaredActionResult(
    url: String,
    actionName: String,
    arguments: String
): UpnpResult<Unit> {
    if (actionSupport(actionName) == ActionSupport.Unsupported) return UpnpResult.Unsupported
    return executeUpnpActionResult(
        url = resolveUrl(url, controlURL),
        request = ActionRequest(serviceType, actionName, arguments)
    )
}

/**
 * Public counterpart for a caller-owned client; the client is not closed here.
 */
suspend fun ServiceInfo.executeDeclaredActionResult(
    client: HttpClient,
    url: String,
    actionName: String,
    arguments: String
): UpnpResult<Unit> {
    if (actionSupport(actionName) == ActionSupport.Unsupported) return UpnpResult.Unsupported
    return client.executeUpnpActionResult(
        url = resolveUrl(url, controlURL),
        request = ActionRequest(serviceType, actionName, arguments)
    )
}

/**
 * Query variants keep the reply body for the getters' parsers.
 */
private suspend fun ServiceInfo.queryDeclaredActionResult(
    url: String,
    actionName: String,
    arguments: String
): UpnpResult<String> {
    if (actionSupport(actionName) == ActionSupport.Unsupported) return UpnpResult.Unsupported
    return queryUpnpActionResult(
        url = resolveUrl(url, controlURL),
        request = ActionRequest(serviceType, actionName, arguments)
    )
}

private suspend fun ServiceInfo.queryDeclaredActionResult(
    client: HttpClient,
    url: String,
    actionName: String,
    arguments: String
): UpnpResult<String> {
    if (actionSupport(actionName) == ActionSupport.Unsupported) return UpnpResult.Unsupported
    return client.queryUpnpActionResult(
        url = resolveUrl(url, controlURL),
        request = ActionRequest(serviceType, actionName, arguments)
    )
}

/**
 * Null, blank, or NOT_IMPLEMENTED in any case counts as no value.
 */
private fun isUnavailableUpnpValue(value: String?): Boolean {
    return value.isNullOrBlank() || value.equals("NOT_IMPLEMENTED", ignoreCase = true)
}

/**
 * 规范化媒体类型：类型与子类型统一为小写。
 */
private fun normalizeMediaType(mimeType: String): ContentType {
    // Only the type and subtype are lower-cased, so "Video/MP4" becomes video/mp4; parameters are
    // carried over unchanged.
    val parsed = ContentType.parse(mimeType)
    return ContentType(
        contentType = parsed.contentType.lowercase(),
        contentSubtype = parsed.contentSubtype.lowercase(),
        parameters = parsed.parameters
    )
}

/**
 * Matches fault code 401, or a description containing "Invalid Action" in any case.
 */
private fun UpnpFault.isInvalidAction(): Boolean =
    code == 401 || description?.contains("Invalid Action", ignoreCase = true) == true

/**
 * Only Success runs map, whose own result may still be NoData or Failure; the other variants are
 * carried over unchanged.
 */
private inline fun <T : Any, R : Any> UpnpResult<T>.mapSuccess(map: (T) -> UpnpResult<R>): UpnpResult<R> = when (this) {
    is UpnpResult.Success -> map(value)
    is UpnpResult.Failure -> this
    UpnpResult.NoData -> UpnpResult.NoData
    UpnpResult.Unsupported -> UpnpResult.Unsupported
}

/**
 * Encodes true as "1" and false as "0".
 */
private fun Boolean.toUpnpBoolean(): String = if (this) "1" else "0"
