/*
 * Converts download-queue episodes between the in-memory CachingEpisodeUi and a serializable
 * snapshot that keeps only stable fields: of captures a UI item, and toUi rebuilds one. The
 * interaction enum is stored by name as a string, so saved data holds text rather than an enum. A
 * round trip of(ui).toUi() restores every stored field, but resets the two fields the snapshot
 * leaves out.
 */
package com.yy.myuko.shared.presentation.screen.download

import kotlinx.serialization.Serializable

/**
 * 用于持久化的可序列化快照，只保存稳定字段。
 */
@Serializable
data class CachingEpisodeSnap(
    val partId: Long,
    val videoId: String = "",
    val episodeNum: Int = 0,
    val episodeName: String = "",
    val quality: String = "",
    val qualityLabel: String = "",
    val playerCode: String = "",
    val coverUrl: String = "",
    val videoName: String = "",
    val progress: Float = 0f,
    val fileSizeText: String = "",
    val interaction: String = CachingEpisodeInteraction.PAUSE.name,
    val statusText: String = "",
    val isOfflinePaused: Boolean = false,
) {
    /**
     * An interaction name that is no longer in CachingEpisodeInteraction makes valueOf throw, and
     * runCatching turns that into PAUSE. The positional "" and false fill the twelfth and
     * fifteenth constructor parameters, which the snapshot does not store.
     */
    fun toUi(): CachingEpisodeUi = CachingEpisodeUi(
        partId = partId,
        videoId = videoId,
        episodeNum = episodeNum,
        episodeName = episodeName,
        quality = quality,
        qualityLabel = qualityLabel,
        playerCode = playerCode,
        coverUrl = coverUrl,
        videoName = videoName,
        progress = progress,
        fileSizeText = fileSizeText,
        "",
        interaction = runCatching { CachingEpisodeInteraction.valueOf(interaction) }
            .getOrDefault(CachingEpisodeInteraction.PAUSE),
        statusText = statusText,
        false,
        isOfflinePaused = isOfflinePaused,
    )

    companion object {
        // Copies the stable fields one for one and writes interaction as its enum name, which is
        // the exact string toUi parses back.
        fun of(ui: CachingEpisodeUi): CachingEpisodeSnap = CachingEpisodeSnap(
            partId = ui.partId,
            videoId = ui.videoId,
            episodeNum = ui.episodeNum,
            episodeName = ui.episodeName,
            quality = ui.quality,
            qualityLabel = ui.qualityLabel,
            playerCode = ui.playerCode,
            coverUrl = ui.coverUrl,
            videoName = ui.videoName,
            progress = ui.progress,
            fileSizeText = ui.fileSizeText,
            interaction = ui.interaction.name,
            statusText = ui.statusText,
            isOfflinePaused = ui.isOfflinePaused,
        )
    }
}
