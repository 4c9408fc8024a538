/*
 * Flattens download tasks into per-part UI rows, keeping only parts in a caching status and
 * resolving show and episode names from the lookup maps passed in.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.business.videodownload.persistence.VideoTaskWithParts
import com.yy.myuko.business.videodownload.task.VideoPartStatus

/** 将下载任务及名称映射为缓存中分集的 UI 列表。 */
internal class EpisodeListMapper(
    private val model: CachingEpisodeDetailViewModel,
) {
    suspend operator fun invoke(
        list: List<VideoTaskWithParts>,
        names: Pair<Map<Long, String>, Map<Long, Map<String, Map<Int, String>>>>,
    ): List<CachingEpisodeUi> {
        val (videoShowNames, episodeNameMap) = names
        // The reference time is the newest updatedAt across all parts, not the clock, so every row
        // is built against the same instant; an empty list or a task with no parts contributes 0.
        val nowMs = list.maxOfOrNull { task -> task.parts.maxOfOrNull { it.updatedAt } ?: 0L } ?: 0L
        return list.flatMap { taskWithParts ->
            taskWithParts.parts
                .filter {
                    // valueOf throws IllegalArgumentException if a stored status string matches no
                    // VideoPartStatus constant.
                    VideoPartStatus.valueOf(it.status) in CachingEpisodeDetailViewModel.CACHING_STATUSES
                }
                .map { part ->
                    val task = taskWithParts.task
                    val videoShowName = videoShowNames[part.vid] ?: ""
                    // Episode names are looked up by vid, then playerCode, then episodeNum; a miss
                    // at any level gives null, which is handed to formatCachedEpisodeName along
                    // with the episode number.
                    val realName = episodeNameMap[part.vid]
                        ?.get(part.playerCode)?.get(part.episodeNum)
                    val episodeName = formatCachedEpisodeName(realName, part.episodeNum)
                    model.toCachingEpisodeUi(
                        part = part,
                        task = task,
                        videoShowName = videoShowName,
                        episodeName = episodeName,
                        nowMs = nowMs
                    )
                }
        }
    }
}
