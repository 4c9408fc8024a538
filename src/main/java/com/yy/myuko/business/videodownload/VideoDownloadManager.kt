/*
 * Decides whether fetched bytes look like a video, and runs each episode part through queueing,
 * probing, downloading and a recorded outcome. Public calls such as addDownload, resume and the
 * init block queue a part, and start launches one job per part id, tracked in jobs. Each job waits
 * for a permit from concurrencyGate, then run checks free space, resolves and inspects the source,
 * and hands the download to the chosen handler. finish or fail then writes the result through dao.
 * Pauses caused by a full disk also emit a notice on storageFullNotices.
 */
package com.yy.myuko.business.videodownload

import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.business.videodownload.persistence.VideoTaskEntity
import com.yy.myuko.business.videodownload.persistence.getLocalDir
import com.yy.myuko.business.videodownload.protocol.DownloadContext
import com.yy.myuko.business.videodownload.protocol.DownloadResult
import com.yy.myuko.business.videodownload.protocol.HlsDownloadHandler
import com.yy.myuko.business.videodownload.protocol.ProtocolDetector
import com.yy.myuko.business.videodownload.source.DownloadSourceInspector
import com.yy.myuko.business.videodownload.source.ResolvedSource
import com.yy.myuko.business.videodownload.source.SourceResolver
import com.yy.myuko.business.videodownload.source.canReuseCheckpoint
import com.yy.myuko.business.videodownload.source.canReuseCheckpointWithoutValidator
import com.yy.myuko.business.videodownload.task.DownloadConcurrencyGate
import com.yy.myuko.business.videodownload.task.VideoPartStatus
import com.yy.myuko.feature.mediacrypto.MediaCrypto
import com.yy.myuko.feature.storagemanager.SpaceCheckResult
import com.yy.myuko.feature.storagemanager.StorageManager
import io.ktor.client.HttpClient
import java.lang.System.currentTimeMillis
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.Json

private const val TMP_SUFFIX = ".tmp"

/**
 * Compared against the lowercased text after the last dot of the URL's file name, so the check
 * ignores case.
 */
private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mkv", "flv", "avi", "mov", "ts", "m3u8")

/**
 * 前台状态流异常后的重试退避（毫秒）：1s,2s,4s,8s,...，封顶 60s。
 */
internal fun foregroundStateRetryDelayMs(attempt: Long): Long =
    (1000L shl attempt.coerceIn(0, 6).toInt()).coerceAtMost(60_000L)

/** 按文件头魔数判断是否为视频/播放列表。 */
private fun hasVideoMagic(bytes: ByteArray): Boolean {
    // Decodes the header leniently and skips leading whitespace, so a playlist that starts with
    // blank lines or spaces still matches.
    if (bytes.decodeToString(throwOnInvalidSequence = false).trimStart().startsWith("#EXTM3U")) {
        return true
    }
    // MP4 / fMP4
    if (matchesAscii(bytes, 4, "ftyp") || matchesAscii(bytes, 4, "styp")) {
        return true
    }
    // Matroska / WebM（EBML 头）
    if (matchesBytes(bytes, 0, 0x1A, 0x45, 0xDF, 0xA3)) {
        return true
    }
    if (matchesAscii(bytes, 0, "FLV")) {
        return true
    }
    if (matchesAscii(bytes, 0, "RIFF") && matchesAscii(bytes, 8, "AVI ")) {
        return true
    }
    // MPEG-TS 同步字节 'G'
    return bytes.isNotEmpty() && bytes[0] == 0x47.toByte()
}

/** 依次按魔数、Content-Type、URL 扩展名判断响应是否像视频。 */
fun looksLikeVideo(headBytes: ByteArray, contentType: String?, url: String): Boolean {
    // Checks run from strongest to weakest evidence, and the first match returns true.
    if (hasVideoMagic(headBytes)) {
        return true
    }
    val type = contentType?.lowercase(Locale.ROOT).orEmpty()
    if (type.startsWith("video/") || type.contains("mpegurl")) {
        return true
    }
    val fileName = url.substringBefore("?").substringBefore("#").substringAfterLast("/")
    val extension = if (fileName.contains(".")) {
        fileName.substringAfterLast(".").lowercase(Locale.ROOT)
    } else {
        ""
    }
    return extension in VIDEO_EXTENSIONS
}

private fun matchesAscii(bytes: ByteArray, offset: Int, text: String): Boolean {
    // The length check lets the loop index without going out of bounds; a header shorter than
    // offset plus pattern never matches.
    if (text.length + offset > bytes.size) {
        return false
    }
    for (i in text.indices) {
        // Each character is compared by its code truncated to a byte, which is only exact for
        // ASCII patterns.
        if (bytes[offset + i] != text[i].code.toByte()) {
            return false
        }
    }
    return true
}

private fun matchesBytes(bytes: ByteArray, offset: Int, vararg expected: Int): Boolean {
    if (expected.size + offset > bytes.size) {
        return false
    }
    for (i in expected.indices) {
        if (bytes[offset + i] != expected[i].toByte()) {
            return false
        }
    }
    return true
}

/** 分集已持久化源地址时直接复用（含请求头），否则交给 [SourceResolver] 解析。 */
internal suspend fun resolveOrShortCircuit(entity: VideoPartEntity, resolver: SourceResolver): ResolvedSource {
    // A stored URL always wins over the resolver, and null headersJson means no headers. A
    // malformed JSON string throws here, and in run that exception becomes a recorded failure.
    if (entity.sourceUrl.isNotBlank()) {
        val headers = entity.headersJson?.let {
            Json.decodeFromString<Map<String, String>>(it)
        } ?: emptyMap()
        return ResolvedSource(entity.sourceUrl, headers)
    }
    return resolver.resolve(entity.vid, entity.playerCode, entity.episodeNum)
}

/** 上游出错后按退避重新订阅；协程取消不重试。 */
fun <T> Flow<T>.resubscribeOnError(onError: (Throwable, Long) -> Unit): Flow<T> =
    retryWhen { cause, attempt ->
        if (cause is CancellationException) {
            // Cancellation ends the flow instead of being retried, so a cancelled collector is not
            // resubscribed in a loop.
            return@retryWhen false
        }
        onError(cause, attempt)
        // attempt starts at 0, so the waits run 1s, 2s, 4s and so on; from attempt 6 on the value
        // is 64s, which is capped to 60s. Because the lambda returns true, retries never stop.
        delay(foregroundStateRetryDelayMs(attempt))
        true
    }

/**
 * 视频下载管理：登记任务与分集，按并发闸门逐个探测、下载、加密落盘，并把进度与结果写入 [dao]。
 * 分集目录为 `baseDownloadDir/vid/partId`。
 */
class VideoDownloadManager(
    private val httpClient: HttpClient,
    private val mediaCrypto: MediaCrypto,
    private val storageManager: StorageManager,
    private val sourceResolver: SourceResolver,
    private val dao: VideoDownloadDao,
    private val protocolDetector: ProtocolDetector,
    private val baseDownloadDir: Path,
    private val scope: CoroutineScope,
    private val concurrencyGate: DownloadConcurrencyGate,
) {
    /**
     * Holds the current job per part id. start replaces an entry, and pause and delete remove it
     * before cancelling.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()
    private val inspector = DownloadSourceInspector(httpClient, protocolDetector)
    /**
     * tryEmit never suspends with this buffer. When a collector lags, only the newest pending
     * notice is kept.
     */
    private val _storageFullNotices = MutableSharedFlow<String>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** 磁盘写满导致暂停时发出提示文案。 */
    val storageFullNotices: SharedFlow<String> = _storageFullNotices

    init {
        // Parts that were transferring when the process ended are queued again.
        scope.launch {
            // Each part is set to QUEUED before start, because run skips any part whose status is
            // not QUEUED.
            dao.getUnfinishedParts().forEach { part ->
                dao.updateStatus(part.id, VideoPartStatus.QUEUED.name, currentTimeMillis())
                start(part.id)
            }
        }
    }

    /** 登记并开始下载一集；同一 vid/集/清晰度/线路已完成时不重复下载。 */
    suspend fun addDownload(config: VideoDownloadConfig) {
        // A null id means the same episode, quality and playerCode is already COMPLETED, so
        // nothing is started.
        val partId = upsertPart(config, VideoPartStatus.QUEUED) ?: return
        start(partId)
    }

    /** 登记一集为等待下载地址（downloadUrl 为空），不启动传输。 */
    suspend fun addWaitingDownload(config: VideoDownloadConfig) {
        upsertPart(config, VideoPartStatus.WAITING_CREDENTIAL)
    }

    /** 删除同一集已完成但带不完整标记的记录及其文件，以便重新下载。 */
    suspend fun replaceIncompleteCompletedPart(vid: Long, episode: Int, quality: String, seriesId: String) {
        // seriesId is matched against playerCode. Every matching completed part with the
        // incomplete marker is removed, together with its directory.
        dao.getPartsForTask(vid)
            .filter { it.episodeNum == episode && it.quality == quality && it.playerCode == seriesId && it.isCompletedButIncomplete() }
            .forEach { part ->
                dao.deletePart(part)
                deleteDirQuietly(getLocalDir(part))
            }
    }

    /** 暂停：取消传输并标为 PAUSED。 */
    suspend fun pause(partId: Long) {
        // cancelAndJoin waits until the job has stopped, so a progress or status write from it
        // cannot land after the PAUSED status.
        jobs.remove(partId)?.cancelAndJoin()
        dao.pauseClearingReason(partId, currentTimeMillis())
    }

    /**
     * 继续一个暂停或失败的分片：重新排队并开始传输。没有下载地址（等凭证）时返回 false，由调用方去取；
     * 已完成时不做事。
     */
    suspend fun resume(partId: Long): Boolean {
        val part = dao.getPart(partId) ?: return false
        // Returns true for a completed part so callers do not try to fetch a credential for it.
        if (part.status == VideoPartStatus.COMPLETED.name) return true
        if (part.sourceUrl.isBlank()) return false
        dao.updateStatus(partId, VideoPartStatus.QUEUED.name, currentTimeMillis())
        start(partId)
        return true
    }

    /** 没有下载地址的分片回到等凭证（缓存页显示为等待中），由批量下载取到凭证后开始。 */
    suspend fun markWaiting(partId: Long) {
        dao.prepareWaitingFromBeginning(partId, currentTimeMillis())
    }

    /** 删除一个分片：停下传输，删记录与本地目录；任务下已无分片时连任务一起删。 */
    suspend fun delete(partId: Long) {
        // The transfer is stopped before the record is read and deleted, so a running job cannot
        // keep writing to a removed part.
        jobs.remove(partId)?.cancelAndJoin()
        val part = dao.getPart(partId) ?: return
        dao.deletePart(part)
        if (part.localPath.isNotBlank()) deleteDirQuietly(getLocalDir(part))
        // The task is deleted only once its last part is gone.
        if (dao.getPartsForTask(part.vid).isEmpty()) dao.getTask(part.vid)?.let { dao.deleteTask(it) }
    }

    /**
     * 已完成分片的本地播放源：HLS 用本地加密播放列表（带跳过的分片序号），直链用加密视频文件；
     * 未完成或文件已不在时为 null。
     */
    fun playbackSource(part: VideoPartEntity): PlaybackSource? {
        if (part.status != VideoPartStatus.COMPLETED.name || part.localPath.isBlank()) return null
        val dir = getLocalDir(part)
        // The skipped segment indices are read back from errorMessage, where finish stores the
        // incomplete marker.
        if (part.protocolType == "hls") {
            val playlist = Path(dir, "playlist.m3u8.enc")
            if (!SystemFileSystem.exists(playlist)) return null
            return PlaybackSource.EncryptedHls(playlist, dir, mediaCrypto, incompleteSkippedIndices(part.errorMessage))
        }
        // The extension falls back to mp4 when inspection did not record one.
        val file = Path(dir, "video.${part.mediaFileExt ?: "mp4"}.enc")
        return if (SystemFileSystem.exists(file)) PlaybackSource.EncryptedFile(file, mediaCrypto) else null
    }

    /** 一集剩余需要下载的字节数估计；未知时为 0。 */
    fun estimatedRemainingBytes(part: VideoPartEntity): Long = when {
        part.status == VideoPartStatus.COMPLETED.name -> 0L
        // A known total always takes precedence; the result is clamped at zero in case
        // downloadedBytes exceeds it.
        part.totalBytes > 0L -> (part.totalBytes - part.downloadedBytes).coerceAtLeast(0L)
        // HLS without a total: the average segment so far stands for the segments left.
        part.hlsSegmentIndex > 0 && part.hlsSegmentCount > part.hlsSegmentIndex ->
            part.downloadedBytes / part.hlsSegmentIndex * (part.hlsSegmentCount - part.hlsSegmentIndex)
        else -> 0L
    }

    /** 所有未完成分集剩余字节数之和。 */
    suspend fun pendingRemainingBytes(): Long = dao.getInFlightParts().sumOf { estimatedRemainingBytes(it) }

    /**
     * 清掉分集目录（`baseDownloadDir/vid/partId`）里残留的下载中临时文件（`*.tmp`）：正在传输的分集与
     * [protectedPaths] 中的路径不动。返回删除的文件数。
     */
    fun sweepStaleDownloadingTmpFiles(protectedPaths: Set<String>): Int {
        if (!SystemFileSystem.exists(baseDownloadDir)) return 0
        var deleted = 0
        for (vidDir in SystemFileSystem.list(baseDownloadDir)) {
            if (SystemFileSystem.metadataOrNull(vidDir)?.isDirectory != true) continue
            for (partDir in SystemFileSystem.list(vidDir)) {
                if (SystemFileSystem.metadataOrNull(partDir)?.isDirectory != true) continue
                // A directory whose name parses as a part id with an active job is skipped; other
                // names, including non-numeric ones, are swept.
                if (partDir.name.toLongOrNull()?.let { jobs[it]?.isActive } == true) continue
                SystemFileSystem.list(partDir)
                    .filter { it.name.endsWith(TMP_SUFFIX) && it.toString() !in protectedPaths }
                    .forEach { file ->
                        if (runCatching { SystemFileSystem.delete(file, mustExist = false) }.isSuccess) deleted++
                    }
            }
        }
        return deleted
    }

    private suspend fun upsertPart(config: VideoDownloadConfig, status: VideoPartStatus): Long? {
        val now = currentTimeMillis()
        // Ignoring the conflict keeps an existing task row; only its last-accessed time is
        // refreshed on the next line.
        dao.insertTaskIgnore(VideoTaskEntity(vid = config.vid, coverUrl = config.coverUrl, createdAt = now, lastAccessedAt = now))
        dao.updateLastAccessed(config.vid, now)
        val headersJson = config.headers.takeIf { it.isNotEmpty() }?.let { Json.encodeToString(it) }
        val existing = dao.getPartsForTask(config.vid).firstOrNull {
            it.episodeNum == config.episodeNum && it.quality == config.quality && it.playerCode == config.playerCode
        }
        if (existing != null) {
            // A completed part is never reset to a new status; returning null tells addDownload
            // not to start it.
            if (existing.status == VideoPartStatus.COMPLETED.name) return null
            // A blank URL keeps the stored credential, so a waiting registration cannot erase a
            // known source.
            if (config.downloadUrl.isNotBlank()) dao.updateSourceCredential(existing.id, config.downloadUrl, headersJson, now)
            dao.updateStatus(existing.id, status.name, now)
            return existing.id
        }
        val id = dao.insertPart(
            VideoPartEntity(
                vid = config.vid,
                playerCode = config.playerCode,
                sourceUrl = config.downloadUrl,
                localPath = "",
                status = status.name,
                totalBytes = config.estimatedSize ?: 0L,
                updatedAt = now,
                quality = config.quality,
                episodeNum = config.episodeNum,
                headersJson = headersJson,
                qualityLabel = config.qualityLabel,
            ),
        )
        // The folder is named after the id the database just gave the part.
        val part = dao.getPart(id) ?: return id
        // The part is written again with its directory path; if it cannot be read back, the id is
        // returned and the path stays empty.
        dao.insertPart(part.copy(localPath = Path(baseDownloadDir, config.vid.toString(), id.toString()).toString()))
        return id
    }

    private fun start(partId: Long) {
        // The job starts lazily so it is stored in jobs before its body can run and reach the
        // finally block.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                concurrencyGate.withPermit { run(partId) }
            } finally {
                // Removes the entry only if it still maps to this job, so a newer job for the same
                // part stays tracked.
                jobs.remove(partId, coroutineContext[Job])
            }
        }
        // Any previous job for the part is cancelled, so at most one tracked transfer exists per
        // id.
        jobs.put(partId, job)?.cancel()
        job.start()
    }

    private suspend fun run(partId: Long) {
        val part = dao.getPart(partId) ?: return
        // A part that was paused, deleted or changed while waiting for a permit is not
        // transferred.
        if (part.status != VideoPartStatus.QUEUED.name) return
        // The space check runs before PROBING, so a part that does not fit is paused without
        // contacting the source.
        val space = storageManager.checkSpace(estimatedRemainingBytes(part))
        if (space is SpaceCheckResult.Insufficient) {
            pauseForStorage(part, "STORAGE_FULL required=${space.required} available=${space.available}")
            return
        }
        dao.updateStatus(partId, VideoPartStatus.PROBING.name, currentTimeMillis())
        try {
            val source = resolveOrShortCircuit(part, sourceResolver)
            val inspected = inspector.inspect(source)
            val inspection = inspected.inspection
            // A checkpoint is only kept when the source is still the one it was written from.
            val reuse = part.downloadedBytes > 0L && (
                canReuseCheckpoint(part, inspection) ||
                    canReuseCheckpointWithoutValidator(part, inspection, source.url)
                )
            // Inspection results are saved before the transfer starts, so later checkpoint checks
            // can compare against them.
            dao.updateSourceInspection(partId, inspection.fingerprint, inspection.protocolType, inspection.mediaFileExt, inspection.hlsSegmentCount, currentTimeMillis())
            dao.updateStatus(partId, VideoPartStatus.DOWNLOADING.name, currentTimeMillis())
            val localDir = getLocalDir(part)
            SystemFileSystem.createDirectories(localDir)
            // Only an HLS handler gets a refresh callback, which reinspects the original URL and
            // headers; for other handlers refreshHlsSource is null.
            val hlsHandler = inspected.handler as? HlsDownloadHandler
            val context = DownloadContext(
                url = source.url,
                headers = inspected.headers,
                localDir = localDir,
                probe = inspected.probe,
                hlsResumeSegmentIndex = if (reuse) part.hlsSegmentIndex else 0,
                checkpointDownloadedBytes = if (reuse) part.downloadedBytes else 0L,
                checkpointTotalBytes = if (reuse) part.totalBytes else 0L,
                hlsSource = inspected.hlsSource,
                refreshHlsSource = hlsHandler?.let { handler -> { handler.inspectSource(source.url, source.headers.toMutableMap()) } },
            )
            val result = inspected.handler.download(context) { progress ->
                val total = progress.total ?: 0L
                val fraction = when {
                    // Segment progress is preferred over bytes; for example, index 4 of 10 gives
                    // 0.4, even when a byte total is known.
                    progress.hlsSegmentCount > 0 -> progress.hlsSegmentIndex.toFloat() / progress.hlsSegmentCount
                    total > 0L -> progress.downloaded.toFloat() / total
                    else -> 0f
                }
                dao.updateProgress(partId, fraction.coerceIn(0f, 1f), progress.downloaded, total, progress.hlsSegmentIndex, currentTimeMillis())
            }
            finish(part, inspection.hlsSegmentCount, result)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation by pause, delete or a replacing start is not recorded
            // as a failure.
            throw e
        } catch (e: Exception) {
            fail(part, e)
        }
    }

    private suspend fun finish(part: VideoPartEntity, hlsSegmentCount: Int, result: DownloadResult) {
        val now = currentTimeMillis()
        when (result) {
            is DownloadResult.Success -> {
                dao.updateProtocolInfo(part.id, result.protocolType, result.mediaFileExt, hlsSegmentCount, now)
                // Downloaded and total bytes are both set to the final size, and progress is set
                // to 1.
                dao.updateProgress(part.id, 1f, result.totalBytes, result.totalBytes, hlsSegmentCount, now)
                val marker = result.skippedSegmentIndices.takeIf { it.isNotEmpty() }?.let {
                    IncompleteDownloadMarker.build(it, hlsSegmentCount, result.skippedDurationMs)
                }
                // Writes the marker or null, so an error left from an earlier attempt is cleared
                // on success.
                dao.updateErrorMessage(part.id, marker, now)
                dao.updateStatus(part.id, VideoPartStatus.COMPLETED.name, now)
                // The task size is the sum of downloadedBytes over all of its parts, including
                // unfinished ones.
                dao.updateTaskSize(part.vid, dao.getPartsForTask(part.vid).sumOf { it.downloadedBytes })
            }
            is DownloadResult.Failed -> fail(part, result.error)
        }
    }

    private suspend fun fail(part: VideoPartEntity, error: Throwable) {
        downloadTraceLogger.w(error) { "download failed partId=${part.id}" }
        when {
            // Storage-full errors are checked first, so they pause the part rather than fail it.
            // Other errors store the exception message, or its class name when there is no
            // message.
            StorageFullFailure.matches(error) -> pauseForStorage(part, "STORAGE_FULL ${error.message.orEmpty()}")
            error is SourceAuthRejectedException ->
                dao.updateFailure(part.id, SourceAuthRejectedException.failureReason(error.httpStatus), currentTimeMillis())
            else -> dao.updateFailure(part.id, error.message ?: error::class.simpleName, currentTimeMillis())
        }
    }

    private suspend fun pauseForStorage(part: VideoPartEntity, reason: String) {
        dao.pauseWithReason(part.id, reason, currentTimeMillis())
        // The notice is emitted even when no collector is subscribed, and in that case it is
        // dropped.
        _storageFullNotices.tryEmit("存储空间不足")
    }

    private fun deleteDirQuietly(dir: Path) {
        // Errors while deleting are swallowed; only the directory's direct entries are deleted,
        // and then the directory itself.
        runCatching {
            if (SystemFileSystem.exists(dir)) {
                SystemFileSystem.list(dir).forEach { SystemFileSystem.delete(it, mustExist = false) }
                SystemFileSystem.delete(dir, mustExist = false)
            }
        }
    }
}
