package com.yy.myuko.shared.domain.video.usecase

import arrow.core.Either

import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.shared.domain.category.model.toPositiveCategoryIdOrNull
import com.yy.myuko.shared.domain.category.usecase.GetFilmFilterUseCase
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.domain.video.model.VideoStyleTagSource

/**
 * 解析详情页风格标签 UseCase。
 *
 * 频道筛选配置可用时，按配置解析候选标签；无候选标签、频道无效或配置加载失败时，关闭全部标签跳转。
 */
class ResolveVideoStyleTagsUseCase(
    private val getFilmFilterUseCase: GetFilmFilterUseCase,
) {
    private val logger = thisLogger()

    suspend operator fun invoke(players: VideoDetailWithPlayers): VideoDetailWithPlayers {
        val candidateTags = players.tags.filter { it.source == VideoStyleTagSource.CollectedCandidate }
        val channelId = players.categoryId.toPositiveCategoryIdOrNull()
        // With no collected candidate tags or no positive channel id, the filter config is never
        // fetched and tag navigation is turned off.
        if (candidateTags.isEmpty() || channelId == null) return withTagNavigationDisabled(players)

        return when (val result = getFilmFilterUseCase.invoke(channelId)) {
            is Either.Right -> players.copy(tags = resolveConfiguredStyleTags(players.tags, result.value))
            is Either.Left -> {
                // A config failure is only logged, not returned; the detail still loads, with tag
                // navigation off.
                logger.w { "频道筛选配置不可用，风格标签跳转已关闭: channelId=$channelId, error=${result.value.message}" }
                withTagNavigationDisabled(players)
            }
        }
    }
}
