/*
 * Recovers failed download parts whose error message counts as a source auth rejection. recover
 * re-reads the part, resolves a fresh address through the repository and then the client-parse
 * resolver, stores the new URL and headers, and asks the download manager to resume the part.
 * Creating the coordinator launches one sweep in the given scope that calls recover on each such
 * part already stored.
 */
package com.yy.myuko.shared.domain.download.usecase

import arrow.core.flatMap
import com.yy.myuko.business.videodownload.SourceAuthRejectedException
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.business.videodownload.task.VideoPartStatus
import com.yy.myuko.shared.domain.download.DownloadRepository
import com.yy.myuko.shared.domain.download.downloadTraceLogger
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * 已付费（已扣次数）的单集下载在源站拒绝旧地址后的恢复：重新解析下载地址（采集端解析同样在调用方之外跑），
 * 写回分片并继续下载。创建时在后台把现有的这类失败分片恢复一遍。
 */
class PaidDownloadRecoveryCoordinator(
    private val repository: DownloadRepository,
    private val dao: VideoDownloadDao,
    private val videoDownloadManager: VideoDownloadManager,
    private val scope: CoroutineScope,
    private val clientParseResolver: DownloadClientParseResolver,
) {
    /**
     * The sweep runs once per instance; a failure while listing parts is swallowed and treated as
     * no parts.
     */
    init {
        scope.launch {
            runCatching { dao.listFailedAuthRejected() }
                .getOrDefault(emptyList())
                .forEach { recover(it.id) }
        }
    }

    /**
     * Reads every task's parts, so the cost grows with the total number of stored parts.
     */
    private suspend fun VideoDownloadDao.listFailedAuthRejected() =
        listAllTaskVids().flatMap { getPartsForTask(it) }.filter {
            it.status == VideoPartStatus.FAILED.name && SourceAuthRejectedException.isAuthRejectedFailure(it.errorMessage)
        }

    /** 重新解析一个被源站拒绝的分片并继续下载；不是这类分片或解析失败时为 false。 */
    suspend fun recover(partId: Long): Boolean {
        val part = dao.getPart(partId) ?: return false
        // recover checks the part again because it may have changed since the sweep listed it, and
        // callers may pass any other part.
        if (part.status != VideoPartStatus.FAILED.name || !SourceAuthRejectedException.isAuthRejectedFailure(part.errorMessage)) {
            return false
        }
        // A missing quality label falls back to the quality code itself.
        val quality = VideoQuality(part.quality, part.qualityLabel ?: part.quality)
        // In this Either chain the first Left stops the chain, is logged and becomes false.
        val resolved = repository.resolveDownload(part.vid, part.playerCode, part.episodeNum, quality)
            .flatMap { clientParseResolver.resolveOffCaller(it, part.quality, part.episodeNum, part.vid, part.playerCode) }
            .onLeft { downloadTraceLogger.w { "paidRecovery resolve failed partId=$partId error=$it" } }
            .getOrNull() ?: return false
        // An empty header map is stored as null rather than as encoded JSON.
        val headersJson = resolved.headers.takeIf { it.isNotEmpty() }?.let { Json.encodeToString(it) }
        dao.updateSourceCredential(partId, resolved.downloadUrl, headersJson, Clock.System.now().toEpochMilliseconds())
        return videoDownloadManager.resume(partId)
    }
}
