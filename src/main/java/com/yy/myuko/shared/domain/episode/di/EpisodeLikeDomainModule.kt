/*
 * Registers the episode like use cases in a Koin module as singletons, so each is built once, on
 * first request, from repositories resolved in the same container.
 */
package com.yy.myuko.shared.domain.episode.di

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.engagement.EngagementCountRepository
import com.yy.myuko.shared.domain.episode.EpisodeItemLikeRepository
import com.yy.myuko.shared.domain.episode.EpisodeLikeRepository
import com.yy.myuko.shared.domain.episode.usecase.GetEpisodeItemEngagementUseCase
import com.yy.myuko.shared.domain.episode.usecase.ToggleEpisodeItemLikeUseCase
import com.yy.myuko.shared.domain.episode.usecase.ToggleLikeUseCase
import org.koin.dsl.module

val EpisodeLikeDomainModule = module {
    single {
        // getOrNull lets this use case still be built when no EngagementCountRepository is
        // registered; it then gets null.
        ToggleLikeUseCase(
            get<EpisodeLikeRepository>(),
            getOrNull<EngagementCountRepository>(),
        )
    }
    single {
        ToggleEpisodeItemLikeUseCase(get<EpisodeItemLikeRepository>())
    }
    single {
        GetEpisodeItemEngagementUseCase(
            get<EpisodeItemLikeRepository>(),
            get<AuthRepository>(),
        )
    }
}
