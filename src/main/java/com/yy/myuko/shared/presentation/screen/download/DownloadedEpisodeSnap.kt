/*
 * Turns a downloaded-episode UI model into a serializable value and back again. of() flattens the
 * sealed watch status into an integer kind plus a position, and toUi() rebuilds the status from
 * those two fields while copying every other field unchanged. Every field except partId has a
 * default, so decoding still succeeds when those keys are absent.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.playback.model.EpisodeWatchStatus
import kotlinx.serialization.Serializable

/**
 * 已下载集的可序列化快照。
 *
 * 把 [DownloadedEpisodeUi] 里纯值字段镜像，
 * `watchStatus` 拍平成 `watchKind`/`watchPositionMs`。
 *
 * 通过 [of] 捕获快照，[toUi] 反向构造。
 */
@Serializable
data class DownloadedEpisodeSnap(
    val partId: Long,
    val videoId: Long = 0,
    val episodeNum: Int = 0,
    val episodeName: String = "",
    val quality: String = "",
    val qualityLabel: String = "",
    val playerCode: String = "",
    val fileSizeText: String = "",
    /** 对应 [EpisodeWatchStatus] 的种类：0=Unwatched，1=InProgress，2=Completed。 */
    val watchKind: Int = 0,
    /** 仅 watchKind==1 时有意义。 */
    val watchPositionMs: Long = 0,
    val coverUrl: String = "",
    val isIncomplete: Boolean = false,
    val incompleteText: String = "",
    val incompleteDurationText: String = "",
) {
    /** 由 UI 模型捕获快照。 */
    companion object {
        fun of(ui: DownloadedEpisodeUi): DownloadedEpisodeSnap {
            val kind: Int
            val pos: Long
            // Completed maps to kind 2 and InProgress to kind 1 with its own position. Any other
            // status maps to kind 0. For example, InProgress(90000) becomes kind 1 with position
            // 90000, and Completed becomes kind 2 with position 0.
            when (val s = ui.watchStatus) {
                EpisodeWatchStatus.Completed -> { kind = 2; pos = 0 }
                is EpisodeWatchStatus.InProgress -> { kind = 1; pos = s.positionMs }
                else -> { kind = 0; pos = 0 }
            }
            // Fields are copied one by one. A value survives a round trip only if it exists on
            // this snap and is mapped both here and in toUi().
            return DownloadedEpisodeSnap(
                partId = ui.partId,
                videoId = ui.videoId,
                episodeNum = ui.episodeNum,
                episodeName = ui.episodeName,
                quality = ui.quality,
                qualityLabel = ui.qualityLabel,
                playerCode = ui.playerCode,
                fileSizeText = ui.fileSizeText,
                watchKind = kind,
                watchPositionMs = pos,
                coverUrl = ui.coverUrl,
                isIncomplete = ui.isIncomplete,
                incompleteText = ui.incompleteText,
                incompleteDurationText = ui.incompleteDurationText,
            )
        }
    }

    /** 反向构造为 UI 模型。 */
    fun toUi(): DownloadedEpisodeUi {
        // Any kind other than 1 or 2, including an unknown value such as 5, restores as Unwatched.
        // The position is read only for kind 1.
        val status = when (watchKind) {
            1 -> EpisodeWatchStatus.InProgress(watchPositionMs)
            2 -> EpisodeWatchStatus.Completed
            else -> EpisodeWatchStatus.Unwatched
        }
        return DownloadedEpisodeUi(
            partId = partId,
            videoId = videoId,
            episodeNum = episodeNum,
            episodeName = episodeName,
            quality = quality,
            qualityLabel = qualityLabel,
            playerCode = playerCode,
            fileSizeText = fileSizeText,
            watchStatus = status,
            coverUrl = coverUrl,
            isIncomplete = isIncomplete,
            incompleteText = incompleteText,
            incompleteDurationText = incompleteDurationText,
        )
    }
}
