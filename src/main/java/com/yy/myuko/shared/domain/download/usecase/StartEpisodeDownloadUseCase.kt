/*
 * Queues one episode download inside Arrow either blocks, where a raise or a bound Left stops all
 * later steps and becomes the returned DownloadError. invoke runs a buffer-only space check,
 * fetches video detail, resolves the URL through the repository, passes it through the client
 * parse resolver and hands it to enqueueResolvedDownload. startResolvedDownload takes an already
 * resolved result and skips the first two of those steps. enqueueWaitingDownload skips URL
 * resolution and adds a waiting task with an empty URL. Every successful path writes media
 * snapshots, calls replaceIncompleteCompletedPart, adds the task, and records the download with
 * the identity guard last.
 */
package com.yy.myuko.shared.domain.download.usecase

import arrow.core.Either
import arrow.core.raise.either

import com.yy.myuko.business.videodownload.VideoDownloadConfig
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.feature.storagemanager.SpaceCheckResult
import com.yy.myuko.feature.storagemanager.StorageManager
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.download.DownloadRepository
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.error.toDownloadError
import com.yy.myuko.shared.domain.download.model.DownloadResolveResult
import com.yy.myuko.shared.domain.media.mapper.toMediaDetailSnapshot
import com.yy.myuko.shared.domain.media.mapper.toPlaySourceSnapshots
import com.yy.myuko.shared.domain.media.model.EpisodeSnapshot
import com.yy.myuko.shared.domain.media.model.MediaSnapshotSource
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.video.VideoRepository
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers

/**
 * 剧集下载入队：容量预检、拉取视频详情、解析下载地址并经 [DownloadClientParseResolver] 采集端解析后交给 [VideoDownloadManager]。
 */
class StartEpisodeDownloadUseCase(
    private val downloadRepo: DownloadRepository,
    private val videoRepository: VideoRepository,
    private val videoDownloadManager: VideoDownloadManager,
    private val storageManager: StorageManager,
    private val mediaLibraryRepository: MediaLibraryRepository,
    private val clientParseResolver: DownloadClientParseResolver,
    private val identityGuard: DownloadIdentityGuard,
) {
    /**
     * Used only to log the non-fatal snapshot write failures in writeMediaSnapshots.
     */
    private val logger = thisLogger()

    /**
     * 下载入队前置容量检查：预估字节数另加 200 MiB 安全缓冲。
     *
     * @param estimatedSize 任务预估字节数；null 或负数按 0 计。
     * @return null = 可通过；非 null = 调用方应立即 raise [DownloadError.StorageInsufficient]。
     */
    suspend fun checkStorageBeforeStart(
        estimatedSize: Long? = null,
    ): DownloadError.StorageInsufficient? {
        // Worked values: null or -5 gives 209_715_200 bytes, which is the buffer alone.
        // 1_000_000_000 gives 1_209_715_200 bytes.
        val requiredBytes = (estimatedSize ?: 0L).coerceAtLeast(0L) +
            209_715_200L
        // Only Insufficient carries the required and available figures; any other result passes.
        return when (val result = storageManager.checkSpace(requiredBytes)) {
            is SpaceCheckResult.Insufficient -> DownloadError.StorageInsufficient(
                required = result.required,
                available = result.available,
            )
            else -> null
        }
    }

    /**
     * Shared tail of invoke and startResolvedDownload. resolveResult is the value returned by the
     * client parse resolver. It returns Left only when space is short or when a download manager
     * call throws. Snapshot write failures never produce a Left.
     */
    private suspend fun enqueueResolvedDownload(
        vid: Long,
        seriesId: String,
        index: Int,
        episodeName: String,
        quality: VideoQuality,
        resolveResult: DownloadResolveResult,
        players: VideoDetailWithPlayers,
    ): Either<DownloadError, Unit> = either {
        // 按解析得到的预估大小做容量检查
        val storageError = checkStorageBeforeStart(estimatedSize = resolveResult.estimatedSize)
        // This check uses the resolved estimatedSize. With an estimate it is stricter than the
        // buffer-only precheck in invoke; with a null estimate it repeats that precheck.
        if (storageError != null) raise(storageError)

        // Snapshots are written before the manager calls, so a later StartDownloadFailed leaves
        // them already written.
        writeMediaSnapshots(vid, players, seriesId, index, episodeName)

        Either.catch {
            // This call shares one catch with addDownload. If it throws, addDownload is skipped
            // and the exception message, or the fallback text, becomes StartDownloadFailed.
            videoDownloadManager.replaceIncompleteCompletedPart(
                vid = vid,
                episode = index,
                quality = quality.code,
                seriesId = seriesId,
            )
            // playerCode carries seriesId. The URL, estimatedSize and headers all come from the
            // resolved result.
            videoDownloadManager.addDownload(
                VideoDownloadConfig(
                    vid = vid,
                    coverUrl = players.coverUrl,
                    playerCode = seriesId,
                    episodeNum = index,
                    quality = quality.code,
                    downloadUrl = resolveResult.downloadUrl,
                    qualityLabel = downloadRecordLabel(quality),
                    estimatedSize = resolveResult.estimatedSize,
                    headers = resolveResult.headers,
                ),
            )
        }.mapLeft { error ->
            DownloadError.StartDownloadFailed(error.message ?: "addDownload failed")
        }.bind()
        // Reached only after both manager calls return normally. A storage or enqueue failure
        // leaves the guard without a record.
        identityGuard.recordDownload(vid, seriesId, index, quality.code)
    }

    /**
     * 写入下载侧媒体快照（video_detail / video_play_source / video_episode）；
     * 各步失败均非致命，仅日志告警，不阻断下载。
     */
    private suspend fun writeMediaSnapshots(
        vid: Long,
        players: VideoDetailWithPlayers,
        seriesId: String,
        index: Int,
        episodeName: String,
    ) {
        // Each of the three upserts returns an Either whose Left is only logged and then dropped.
        // All three therefore run in order even when an earlier one fails, and the function always
        // returns Unit.
        mediaLibraryRepository.upsertVideoDetail(
            players.toMediaDetailSnapshot(vid),
            MediaSnapshotSource.DETAIL,
        ).onLeft { error ->
            logger.w { "下载写穿 video_detail 失败 vid=$vid: $error" }
        }
        mediaLibraryRepository.upsertPlaySources(
            vid,
            players.toPlaySourceSnapshots(),
            replaceAll = true,
        ).onLeft { error ->
            // 非致命：仅告警，仍放行下载
            logger.w { "下载写穿 video_play_source 失败 vid=$vid: $error" }
        }
        // Only the current episode is sent, as a one-element list with replaceAll = true.
        mediaLibraryRepository.upsertEpisodes(
            vid,
            seriesId,
            listOf(
                EpisodeSnapshot(
                    episodeNum = index,
                    episodeName = episodeName,
                ),
            ),
            replaceAll = true,
        ).onLeft { error ->
            // 非致命：仅告警，仍放行下载
            logger.w { "下载写穿 video_episode 失败 vid=$vid ep=$index: $error" }
        }
    }

    /**
     * 等待下载场景：跳过下载地址解析，使用空 URL 占位创建等待中的下载记录。
     *
     * 流程：
     * 1. 拉取视频详情（metadata 用）
     * 2. 容量前置预检（仅按安全缓冲）
     * 3. 写入媒体快照（video_detail / play_source / episode）
     * 4. 调用 VideoDownloadManager.replaceIncompleteCompletedPart() 与 addWaitingDownload()（downloadUrl=""）
     */
    suspend fun enqueueWaitingDownload(
        vid: Long,
        seriesId: String,
        episodeId: String,
        index: Int,
        episodeName: String,
        quality: VideoQuality,
    ): Either<DownloadError, Unit> = either {
        // 1. 拉取视频详情（metadata 用）
        val players = videoRepository.getVideoDetailWithPlayers(vid.toString())
            .mapLeft { it.toDownloadError() }
            .bind()

        // 2. 容量前置预检：等待态没有 size，仅按安全缓冲检查
        val storageResult = storageManager.checkSpace(209_715_200L)
        // This matches checkStorageBeforeStart with no estimate, so 209_715_200 bytes are
        // required. Unlike invoke, the detail fetch runs first, so a detail error is reported
        // before a storage shortage.
        if (storageResult is SpaceCheckResult.Insufficient) {
            raise(DownloadError.StorageInsufficient(storageResult.required, storageResult.available))
        }

        // 3. 写入媒体快照（与 invoke 的下载路径对齐）
        writeMediaSnapshots(vid, players, seriesId, index, episodeName)

        // 4. 创建等待下载任务（downloadUrl 为空占位）
        Either.catch {
            videoDownloadManager.replaceIncompleteCompletedPart(
                vid = vid,
                episode = index,
                quality = quality.code,
                seriesId = seriesId,
            )
            // estimatedSize and headers are not set here, so VideoDownloadConfig's defaults apply.
            // downloadUrl is empty because no resolution took place.
            videoDownloadManager.addWaitingDownload(
                VideoDownloadConfig(
                    vid = vid,
                    coverUrl = players.coverUrl,
                    playerCode = seriesId,
                    episodeNum = index,
                    quality = quality.code,
                    downloadUrl = "",
                    qualityLabel = downloadRecordLabel(quality),
                ),
            )
        }.mapLeft { error ->
            DownloadError.StartDownloadFailed(error.message ?: "addWaitingDownload failed")
        }.bind()
        // Reached only when replaceIncompleteCompletedPart and addWaitingDownload both return
        // without throwing.
        identityGuard.recordDownload(vid, seriesId, index, quality.code)
    }

    /**
     * Full download path. The buffer-only check runs before any network call, so a full disk fails
     * before resolution work is spent. Space is checked again after resolution with the estimate.
     * resolveDownload already yields a DownloadError, so it is bound without mapping.
     */
    suspend operator fun invoke(
        vid: Long,
        seriesId: String,
        episodeId: String,
        index: Int,
        episodeName: String,
        quality: VideoQuality,
    ): Either<DownloadError, Unit> = either {
        // 容量前置预检（尚无预估大小，仅按安全缓冲），避免走完解析才失败
        checkStorageBeforeStart()?.let { raise(it) }

        // 1. 拉取视频详情（metadata 来源）
        val players = videoRepository.getVideoDetailWithPlayers(vid.toString())
            .mapLeft { it.toDownloadError() }
            .bind()

        // 2. 解析下载 URL
        val resolveResult = downloadRepo.resolveDownload(vid, seriesId, index, quality)
            .bind()

        // 3. 采集端解析（详见 [DownloadClientParseResolver]）
        val resolved = clientParseResolver.resolveOffCaller(
            resolveResult = resolveResult,
            qualityCode = quality.code,
            index = index,
            vid = vid,
            seriesId = seriesId,
        ).bind()

        // 4. 入队（容量检查 → writeMediaSnapshots → replaceIncompleteCompletedPart → addDownload）
        enqueueResolvedDownload(
            vid = vid,
            seriesId = seriesId,
            index = index,
            episodeName = episodeName,
            quality = quality,
            resolveResult = resolved,
            players = players,
        ).bind()
    }

    /**
     * 已解析（[DownloadResolveResult]）的下载入队：跳过前置容量检查与 [DownloadRepository.resolveDownload]，
     * 仍拉取视频详情并经采集端解析后入队。
     */
    suspend fun startResolvedDownload(
        vid: Long,
        seriesId: String,
        episodeId: String,
        index: Int,
        episodeName: String,
        quality: VideoQuality,
        resolveResult: DownloadResolveResult,
    ): Either<DownloadError, Unit> = either {
        // No precheck runs on this path, so storage is checked once, inside
        // enqueueResolvedDownload, using the resolved estimatedSize.
        val players = videoRepository.getVideoDetailWithPlayers(vid.toString())
            .mapLeft { it.toDownloadError() }
            .bind()

        // The supplied result still goes through resolveOffCaller, and the value it returns, not
        // the input, is what gets enqueued.
        val resolved = clientParseResolver.resolveOffCaller(
            resolveResult = resolveResult,
            qualityCode = quality.code,
            index = index,
            vid = vid,
            seriesId = seriesId,
        ).bind()

        // Any Left from storage or enqueueing propagates unchanged as this call's result.
        enqueueResolvedDownload(
            vid = vid,
            seriesId = seriesId,
            index = index,
            episodeName = episodeName,
            quality = quality,
            resolveResult = resolved,
            players = players,
        ).bind()
    }

}
