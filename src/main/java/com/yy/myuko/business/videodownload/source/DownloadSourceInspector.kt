/*
 * Checks a resolved download source before downloading and describes it. It validates the URL,
 * probes it with a single GET that keeps the first bytes of the body and the type, length, ETag
 * and Last-Modified headers, and rejects content that does not look like video. The protocol
 * detector then picks a handler from the probe. An HLS handler loads the playlist and yields an
 * HLS inspection; any other handler yields a direct inspection built from the probe headers.
 */
package com.yy.myuko.business.videodownload.source

import com.yy.myuko.business.videodownload.InvalidDownloadUrlFailure
import com.yy.myuko.business.videodownload.SourceAuthRejectedException
import com.yy.myuko.business.videodownload.UnrecoverableDownloadException
import com.yy.myuko.business.videodownload.downloadTraceLogger
import com.yy.myuko.business.videodownload.looksLikeVideo
import com.yy.myuko.business.videodownload.protocol.ContentProbe
import com.yy.myuko.business.videodownload.protocol.HlsDownloadHandler
import com.yy.myuko.business.videodownload.protocol.ProtocolDetector
import com.yy.myuko.component.ktor.SensitiveQueryParams
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.net.SocketTimeoutException

internal class DownloadSourceInspector(
    private val client: HttpClient,
    private val protocolDetector: ProtocolDetector
) {
    /**
     * Fails with UnrecoverableDownloadException on a non-HTTP URL, non-video content or an HLS
     * playlist with no segments, and does so before any inspection record is built.
     */
    suspend fun inspect(source: ResolvedSource): InspectedDownloadSource {
        if (!InvalidDownloadUrlFailure.looksLikeHttpUrl(source.url)) {
            throw UnrecoverableDownloadException(
                InvalidDownloadUrlFailure.engineFailureMessage(source.url)
            )
        }
        val probe = probeContent(source.url, source.headers)
        if (!looksLikeVideo(probe.headBytes, probe.contentType, source.url)) {
            throw UnrecoverableDownloadException("downloadUrl is not a video: contentType=${probe.contentType}, url=${SensitiveQueryParams.mask(source.url)}")
        }
        val handler = protocolDetector.detect(probe)
        // toMutableMap makes a copy, so the caller's map is never changed. The same copy goes to
        // the HLS inspection and into the result, so any entry the HLS inspection adds is carried
        // along with the result.
        val headers = source.headers.toMutableMap()
        // This is null unless the detected handler is an HlsDownloadHandler. A null here picks the
        // direct branch below. It inspects probe.finalUrl, the URL after redirects, not
        // source.url.
        val hlsInspection = (handler as? HlsDownloadHandler)?.inspectSource(
            url = probe.finalUrl,
            headers = headers
        )
        // An empty media playlist fails here instead of going on as a zero-segment download.
        if (hlsInspection != null && hlsInspection.playlist.segments.isEmpty()) {
            throw UnrecoverableDownloadException(
                "HLS media playlist has no segments: ${SensitiveQueryParams.mask(hlsInspection.mediaPlaylistUrl)}"
            )
        }
        // For direct sources the fingerprint combines final URL, media type, length, ETag and
        // Last-Modified, so a change in any of them changes it. The HLS fingerprint comes from the
        // media playlist URL and the playlist contents.
        val inspection = hlsInspection?.let { hls ->
            DownloadSourceInspection(
                fingerprint = hlsSourceFingerprint(
                    mediaPlaylistUrl = hls.mediaPlaylistUrl,
                    playlist = hls.playlist
                ),
                protocolType = "hls",
                mediaFileExt = null,
                hlsSegmentCount = hls.playlist.segments.size,
                hlsStructure = hlsSourceStructure(hls.playlist),
                hlsHosts = hlsSourceHosts(hls.mediaPlaylistUrl, hls.playlist)
            )
        } ?: DownloadSourceInspection(
            fingerprint = directSourceFingerprint(
                finalUrl = probe.finalUrl,
                mediaType = probe.contentType,
                contentLength = probe.contentLength,
                etag = probe.etag,
                lastModified = probe.lastModified
            ),
            protocolType = "direct",
            mediaFileExt = probe.guessDirectMediaFileExtension(),
            hlsSegmentCount = 0,
            contentLength = probe.contentLength
        )

        return InspectedDownloadSource(
            probe = probe,
            headers = headers,
            handler = handler,
            inspection = inspection,
            hlsSource = hlsInspection
        )
    }

    private suspend fun probeContent(
        url: String,
        headers: Map<String, String>
    ): ContentProbe {
        // Two attempts at most. Only the three timeout types below are retried. Any other
        // exception, including auth rejection and bad status, leaves on the first attempt.
        val retryLimit = 2
        var lastTimeoutMessage: String? = null
        repeat(retryLimit) { attemptIndex ->
            val attempt = attemptIndex + 1
            try {
                // repeat is inline, so this return leaves probeContent on the first success.
                return probeOnceWithDebugDelay(url, headers, attempt)
            } catch (e: HttpRequestTimeoutException) {
                lastTimeoutMessage = "download probe timed out after 10000ms, url=${SensitiveQueryParams.mask(url)}"
            } catch (e: ConnectTimeoutException) {
                lastTimeoutMessage = "download probe connect timed out after 10000ms, url=${SensitiveQueryParams.mask(url)}"
            } catch (e: SocketTimeoutException) {
                lastTimeoutMessage = "download probe socket timed out after 10000ms, url=${SensitiveQueryParams.mask(url)}"
            }
            // After the final attempt nothing is logged and the loop ends at the throw below.
            // ensureActive stops the retry if the coroutine was cancelled meanwhile.
            if (attempt < retryLimit) {
                currentCoroutineContext().ensureActive()
                downloadTraceLogger.w {
                    "probe timeout attempt=$attempt retry next=${attempt + 1} " +
                        "reason=$lastTimeoutMessage"
                }
            }
        }
        throw UnrecoverableDownloadException(
            lastTimeoutMessage ?: "download probe timed out after 10000ms, url=${SensitiveQueryParams.mask(url)}"
        )
    }

    private suspend fun probeOnceWithDebugDelay(
        url: String,
        headers: Map<String, String>,
        attempt: Int
    ): ContentProbe {
        return probeOnce(url, headers)
    }

    private suspend fun probeOnce(
        url: String,
        headers: Map<String, String>
    ): ContentProbe {
        // prepareGet with execute streams the body. Only the first bytes are read, and the
        // response is released when the block returns, so the full video is not downloaded.
        val statement = client.prepareGet(url) {
            headers.forEach { (key, value) ->
                header(key, value)
            }
            // All three limits are 10 s, the figure quoted in probeContent's timeout messages.
            timeout {
                requestTimeoutMillis = 10_000L
                connectTimeoutMillis = 10_000L
                socketTimeoutMillis = 10_000L
            }
        }
        return statement.execute { response ->
            if (SourceAuthRejectedException.isAuthRejectedStatus(response.status.value)) {
                throw SourceAuthRejectedException(
                    httpStatus = response.status.value,
                    detail = "download probe url=${SensitiveQueryParams.mask(url)}"
                )
            }
            if (!response.status.isSuccess()) {
                throw UnrecoverableDownloadException("download probe failed status=${response.status.value}, url=${SensitiveQueryParams.mask(url)}")
            }
            val headBytes = ByteArray(16)
            // readAvailable returns what is buffered, which can be fewer than 16 bytes. If 8
            // arrive, copyOf(8) keeps just those. A result of 0 or less gives an empty array.
            val read = response.bodyAsChannel().readAvailable(headBytes)
            ContentProbe(
                url = url,
                headers = headers,
                headBytes = if (read > 0) headBytes.copyOf(read) else ByteArray(0),
                contentType = response.contentType()?.toString(),
                contentLength = response.contentLength(),
                finalUrl = response.request.url.toString(),
                etag = response.headers[HttpHeaders.ETag],
                lastModified = response.headers[HttpHeaders.LastModified]
            )
        }
    }

}

/**
 * Used only by the URL-extension fallback. "ts" can come only from the URL, as no content-type
 * rule yields it.
 */
private val DIRECT_MEDIA_EXTENSIONS = setOf("mp4", "webm", "mkv", "flv", "avi", "mov", "ts")

/**
 * Content-type substrings are tried in order before the URL. For example "video/x-matroska" gives
 * "mkv". A null content type skips straight to the URL.
 */
private fun ContentProbe.guessDirectMediaFileExtension(): String? {
    when {
        contentType?.contains("mp4", ignoreCase = true) == true -> return "mp4"
        contentType?.contains("webm", ignoreCase = true) == true -> return "webm"
        contentType?.contains("matroska", ignoreCase = true) == true -> return "mkv"
        contentType?.contains("flv", ignoreCase = true) == true -> return "flv"
        contentType?.contains("avi", ignoreCase = true) == true -> return "avi"
    }
    // Query and fragment are stripped, then the last path segment's extension is lowercased. For
    // example ".../clip.MP4?sig=1" gives "mp4". A segment without a dot gives "", which is not in
    // the set, so the result is null.
    val extension = finalUrl
        .substringBefore('?')
        .substringBefore('#')
        .substringAfterLast('/')
        .substringAfterLast('.', missingDelimiterValue = "")
        .lowercase()
    return extension.takeIf { it in DIRECT_MEDIA_EXTENSIONS }
}
