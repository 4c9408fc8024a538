/*
 * Downloads a non-playlist media URL over HTTP straight into an encrypted local file, and can
 * continue an earlier partial file. download picks the file name, then streamDownload works out a
 * resume offset from the ciphertext size on disk and adds a Range header only when that offset is
 * positive. resolveResume reads the response status and returns either a sink with a starting
 * count or null when the file is already complete. Body bytes are copied in 64KB chunks with
 * progress callbacks, then checked against the declared total. download turns the returned count
 * or any exception into Success or Failed, and lets cancellation propagate.
 */
package com.yy.myuko.business.videodownload.protocol

import com.yy.myuko.business.videodownload.downloadTraceLogger
import com.yy.myuko.feature.mediacrypto.MediaCrypto
import com.yy.myuko.feature.mediacrypto.MediaKeyMismatchException
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.utils.io.readAvailable
import kotlinx.io.Sink
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import java.util.concurrent.CancellationException

/**
 * Holds only the injected client and crypto, so each download call works only on its own context
 * and path.
 */
class DirectDownloadHandler(
    private val client: HttpClient,
    /** 落盘加密：本地不落明文，落盘即密文。 */
    private val mediaCrypto: MediaCrypto,
) : ProtocolHandler {

    /**
     * startOffset seeds the downloaded counter in streamDownload, so progress and the final length
     * check include bytes already on disk.
     */
    data class ResumePlan(
        /** 加密落盘的写出口；新建/覆盖从 offset=0 开始，续传接着密文尾。 */
        val sink: Sink,
        val startOffset: Long,
        /** 声明的总长；无法确定时为 null。 */
        val totalExpected: Long?,
    )

    /** 续传的磁盘密文锚点：有检查点且磁盘尺寸大于尾随 16B 时，扣掉尾随 16B = 续传点；否则归零整段重下。 */
    private fun computeResumeOffset(path: Path, checkpoint: Long): Long {
        /**
         * A missing file gives size 0, so it always restarts. Example: checkpoint 5000 and a
         * 1016-byte file give offset 1000; a 16-byte file gives 0.
         */
        val diskEnc = SystemFileSystem.metadataOrNull(path)?.size ?: 0L
        /**
         * Both conditions are needed: a large file with no positive checkpoint still restarts from
         * zero.
         */
        val offset = if (checkpoint > 0 && diskEnc > 16L)
            diskEnc - 16L
        else 0L
        downloadTraceLogger.d {
            "direct.resumeOffset checkpoint=$checkpoint diskEncSize=$diskEnc offset=$offset path=$path"
        }
        return offset
    }

    private fun deleteQuietly(path: Path) {
        // Any delete failure, including an absent file, is swallowed, so the caller's own error is
        // the one that surfaces.
        runCatching { SystemFileSystem.delete(path, false) }
    }

    /**
     * Returns null when neither the content type nor the URL names a known container. download
     * then uses "mp4" in the file name but reports the extension as null.
     */
    private fun guessExtension(probe: ContentProbe): String? {
        val ct = probe.contentType
        when {
            ct == null -> Unit
            // Matching is by substring in this order, so "video/mp4" and "audio/mp4" both give
            // mp4.
            ct.contains("mp4") -> return "mp4"
            ct.contains("webm") -> return "webm"
            ct.contains("matroska") -> return "mkv"
            ct.contains("x-flv") || ct.contains("flv") -> return "flv"
            ct.contains("avi") -> return "avi"
        }
        // Query and fragment are cut off first. Example: ".../clip.MOV?sig=1" gives segment
        // "clip.MOV" and then "mov".
        val pathPart = probe.finalUrl.substringBefore("?").substringBefore("#")
        val segment = pathPart.substringAfterLast("/")
        if (!segment.contains(".")) return null
        val ext = segment.substringAfterLast(".").lowercase()
        return when (ext) {
            "ts",
            "mp4",
            "flv",
            "mkv",
            "webm",
            "avi",
            "mov",
            -> ext
            else -> null
        }
    }

    /** Content-Range: bytes start-end/total → start；解析失败返回 -1（由调用方按异常处理）。 */
    private fun parseContentRangeStart(contentRange: String?): Long =
        contentRange?.substringAfter("bytes ", "")?.substringBefore("/", "")
            ?.substringBefore("-", "")?.trim()?.toLongOrNull() ?: -1L

    /** Content-Range: bytes start-end/total → total；缺失/不可解析（如 `*`）返回 null。 */
    private fun parseContentRangeTotal(contentRange: String?): Long? =
        contentRange?.substringAfterLast("/", "")?.trim()?.toLongOrNull()

    /**
     * 按响应状态决定落盘策略。
     *
     * - 无 resumeOffset（新建）：仅接受 200/206，从 0 整段建新文件。
     * - 有 resumeOffset（续传）：206 才允许追加；200 视作服务器忽略 Range，改写覆盖并从头写；
     *   416 仅在 total == resumeOffset，或 total 缺失且 resumeOffset == recordedTotal 时视作"已下完"，
     *   其它一律删档并抛错。
     *   绝不在异常响应（3xx/4xx/5xx）上追加写，避免污染本地文件。
     *
     * @param recordedTotal 检查点记录的总量，416 且 total 缺失时用于静默完成断言；0=无证据。
     */
    private fun resolveResume(
        response: io.ktor.client.statement.HttpResponse,
        path: Path,
        resumeOffset: Long,
        recordedTotal: Long,
    ): ResumePlan? {
        // The auth-rejection check comes before any branch, so no status can reach a sink or a
        // delete once it is classed as rejected.
        val status = response.status
        downloadTraceLogger.d {
            "direct.response status=${status.value} resumeOffset=$resumeOffset contentRange=${response.headers["Content-Range"]}"
        }
        // 入口统一判一次鉴权拒绝状态，覆盖续传与新建所有分路。
        if (com.yy.myuko.business.videodownload.SourceAuthRejectedException.isAuthRejectedStatus(status.value)) {
            throw com.yy.myuko.business.videodownload.SourceAuthRejectedException(
                status.value,
                "direct download resumeOffset=$resumeOffset",
            )
        }
        // The resume branches end in a return or a throw, so only fresh downloads reach the code
        // after this block.
        if (resumeOffset > 0) {
            when (status) {
                HttpStatusCode.PartialContent -> {
                    // Example: "bytes 1000-4999/5000" gives start 1000. A missing or unparsable
                    // header gives -1, which never equals a positive offset, so the file is
                    // deleted.
                    val rangeStart = parseContentRangeStart(response.headers["Content-Range"])
                    if (rangeStart != resumeOffset) {
                        // Content-Range 起点与续传点不等：与磁盘不一致，弃档重下
                        downloadTraceLogger.w {
                            "direct.branch appendRejected start=$rangeStart expected=$resumeOffset action=deleteAndFail"
                        }
                        deleteQuietly(path)
                        error("206 Content-Range 起点 $rangeStart != 期望 $resumeOffset, 弃档重下")
                    }
                    downloadTraceLogger.d { "direct.branch appendFrom=$resumeOffset" }
                    // 追加续传须沿用原密钥：密钥对不上则弃档重下。
                    val resumeSink = try {
                        // The existing ciphertext is continued at resumeOffset rather than
                        // rewritten.
                        mediaCrypto.resumingEncryptingSink(path, resumeOffset)
                    } catch (e: MediaKeyMismatchException) {
                        downloadTraceLogger.w { "direct.branch resumeKeyMismatch action=deleteAndFail" }
                        deleteQuietly(path)
                        throw IllegalStateException("续传文件密钥对不上, 弃档重下", e)
                    }
                    // totalExpected is the full resource size from Content-Range, not this partial
                    // body's length, so the later check compares offset plus body against the
                    // whole file.
                    return ResumePlan(
                        sink = resumeSink,
                        startOffset = resumeOffset,
                        totalExpected = parseContentRangeTotal(response.headers["Content-Range"]),
                    )
                }
                HttpStatusCode.RequestedRangeNotSatisfiable -> {
                    val total = parseContentRangeTotal(response.headers["Content-Range"])
                    // total is null when unparsable, and resumeOffset is positive here, so a null
                    // total never matches.
                    if (total == resumeOffset) {
                        // 已经是完整内容，收口
                        downloadTraceLogger.d { "direct.branch alreadyComplete total=$total" }
                        return null
                    }
                    // Example: no total in the header, checkpoint total 5000, offset 5000 gives
                    // complete. If the checkpoint total is 0, this is never treated as complete.
                    if (total == null && recordedTotal > 0 && resumeOffset == recordedTotal) {
                        // 静默完成断言：已下 == 记录总量，续传又被 416 = 已下完。
                        downloadTraceLogger.d {
                            "direct.branch alreadyCompleteByRecordedTotal localSize=$resumeOffset recordedTotal=$recordedTotal"
                        }
                        return null
                    }
                    // total 缺失/不符：本地文件视作不可信，弃档重下并抛错
                    downloadTraceLogger.w {
                        "direct.branch rangeUnsatisfiable total=$total offset=$resumeOffset localSize=$resumeOffset recordedTotal=$recordedTotal action=deleteAndFail"
                    }
                    deleteQuietly(path)
                    error("416 但 total=$total != 已下 $resumeOffset, 本地文件失效, 弃档重下")
                }
                // encryptingSink starts the file over, so the earlier bytes are replaced instead
                // of being followed by a second full copy.
                HttpStatusCode.OK -> {
                    downloadTraceLogger.w {
                        "direct.branch serverIgnoredRange action=overwriteFromZero resumeOffset=$resumeOffset"
                    }
                    // 服务端忽略 Range、从头返回完整体：覆盖重写，startOffset 归零。
                    return ResumePlan(
                        sink = mediaCrypto.encryptingSink(path),
                        startOffset = 0L,
                        totalExpected = response.contentLength(),
                    )
                }
                else -> {
                    // 其它状态一律视作失败：保留本地文件待重试
                    error("续传请求返回异常状态 ${status.value}, 不落盘(保留已下部分待重试)")
                }
            }
        }
        downloadTraceLogger.d { "direct.branch freshFromZero status=${status.value}" }
        // A fresh request also accepts 206, and then totalExpected is that response's
        // Content-Length.
        if (status != HttpStatusCode.OK && status != HttpStatusCode.PartialContent) {
            error("下载请求返回异常状态 ${status.value}, 不落盘")
        }
        // 新建：从 0 加密写入。
        return ResumePlan(
            sink = mediaCrypto.encryptingSink(path),
            startOffset = 0L,
            totalExpected = response.contentLength(),
        )
    }

    /**
     * 逐 64KB 读 body → 写文件 → 回调 onProgress。
     *
     * 续传契约：仅当算出的续传点 > 0 时才发 `Range: bytes=N-`。
     * - 服务端回 206：接着前序字节追加；
     * - 服务端回 200：**意味着它忽略了 Range**，必须从头覆盖并把 startOffset 重置为 0，
     *   避免本地文件头 N 字节被错读叠加；
     * - 服务端回 416：仅当总长与本地一致时静默收口，否则视作本地失效，删除文件后抛异常。
     *
     * 完整性校验：声明总长可信（>0）时，实际累计字节须与之相等，否则抛错。返回累计字节数。
     */
    private suspend fun streamDownload(
        context: DownloadContext,
        path: Path,
        onProgress: suspend (DownloadProgress) -> Unit,
    ): Long {
        // Also decides whether a Range header is sent below.
        val resumeOffset = computeResumeOffset(path, context.checkpointDownloadedBytes)
        val bufferSize = 65536 // 64KB
        val buffer = ByteArray(bufferSize)
        // Holds the value returned to download: the resumed offset when already complete,
        // otherwise the offset plus every body byte written.
        var downloaded = resumeOffset

        client.prepareGet(context.url) {
            for ((key, value) in context.headers) {
                header(key, value)
            }
            if (resumeOffset > 0) {
                header(HttpHeaders.Range, "bytes=$resumeOffset-")
            }
        }.execute<Unit> { response ->
            val plan = resolveResume(response, path, resumeOffset, context.checkpointTotalBytes)
            // Null means already complete. No body is read, and the offset counts as the finished
            // size.
            if (plan == null) {
                downloaded = resumeOffset
                return@execute
            }
            downloaded = plan.startOffset
            val channel = response.bodyAsChannel()
            try {
                // use closes the sink even when reading or writing throws, before the catch below
                // runs.
                plan.sink.use { sink ->
                    while (true) {
                        // readAvailable returns -1 only when the channel is closed and drained.
                        val bytesRead = channel.readAvailable(buffer)
                        if (bytesRead == -1) break
                        sink.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        // Progress is cumulative, including resumed bytes, and is reported after
                        // each chunk is written.
                        onProgress(DownloadProgress(downloaded, plan.totalExpected, 0, 0))
                    }
                }
            } catch (e: Throwable) {
                // Cancelling the channel with the cause stops the body transfer before the error
                // is rethrown.
                channel.cancel(e)
                throw e
            }
            // 完整性校验：仅当声明总长可信 > 0 时对比实际写出字节数。
            val declared = plan.totalExpected
            when {
                // Example: declared 5000 and written 4800 raises an error. The sink is already
                // closed, so the partial file stays on disk and download reports the failure as
                // resumable.
                declared != null && declared > 0 && downloaded != declared -> error(
                    "下载短读: 实际 $downloaded 字节 != 声明总长 $declared 字节 " +
                        "(${com.yy.myuko.component.ktor.SensitiveQueryParams.mask(context.url)})",
                )
            }
        }
        return downloaded
    }

    override suspend fun detect(probe: ContentProbe): Boolean {
        // Leading whitespace is trimmed so an HLS playlist with blank lines first is still
        // rejected. Every other head is accepted.
        val text = probe.headBytes.decodeToString().trimStart()
        if (text.startsWith("#EXTM3U")) return false
        return true
    }

    override suspend fun download(
        context: DownloadContext,
        onProgress: suspend (DownloadProgress) -> Unit,
    ): DownloadResult {
        val ext = guessExtension(context.probe)
        // Example: ext "webm" gives "video.webm.enc", and null gives "video.mp4.enc". The name is
        // fixed per directory, so a retry finds the same partial file to resume.
        val filePath = Path(context.localDir, "video${ext?.let { ".$it" } ?: ".mp4"}.$ENCRYPTED_VIDEO_SUFFIX")

        return try {
            // Holds the byte count returned by streamDownload, which includes resumed bytes.
            val declaredSize = streamDownload(context, filePath, onProgress)
            // 零字节多为签名过期等异常的症状——不算成功
            if (declaredSize <= 0L) {
                // Marked non-resumable, so an empty result is not retried from the same offset.
                DownloadResult.Failed(
                    IllegalStateException("empty body downloaded from ${com.yy.myuko.component.ktor.SensitiveQueryParams.mask(context.url)}, probably expired signed URL"),
                    resumable = false,
                )
            } else {
                DownloadResult.Success(
                    protocolType = "direct",
                    mediaFileExt = ext,
                    totalBytes = declaredSize,
                )
            }
        } catch (e: CancellationException) {
            // This catch must stay before the Exception catch, because it is a subclass. It keeps
            // coroutine cancellation from being reported as a resumable failure.
            throw e
        } catch (e: Exception) {
            // Covers the IllegalStateExceptions raised above and any I/O error, all treated as
            // worth a retry.
            DownloadResult.Failed(e, resumable = true)
        }
    }

    private companion object {
        /**
         * Appended after the media extension on every file this handler writes.
         */
        private const val ENCRYPTED_VIDEO_SUFFIX = "enc"
    }
}
