package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.home.model.RecommendationResult
import com.yy.myuko.shared.domain.home.usecase.GetRecommendationsUseCase

/** The home tab's category: its guess-you-like list spans every channel. */
private const val DETAIL_RECS_CATEGORY_ID = "99"

/**
 * A detail page's similar titles: the first page of the home tab's guess-you-like list, without
 * [videoId] itself.
 */
internal suspend fun fetchDetailRecommendations(
    useCase: GetRecommendationsUseCase,
    videoId: String,
): Either<GenericError, RecommendationResult> =
    useCase(DETAIL_RECS_CATEGORY_ID).map { result ->
        result.copy(videos = result.videos.filterNot { it.id == videoId })
    }
