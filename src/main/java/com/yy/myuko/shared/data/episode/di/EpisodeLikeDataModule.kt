/*
 * Registers Koin singletons for episode likes: an item-like API and two repositories bound to
 * their domain interfaces, one built on InteractionApi and one on the item-like API.
 */
package com.yy.myuko.shared.data.episode.di

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.episode.EpisodeItemLikeRepositoryImpl
import com.yy.myuko.shared.data.episode.EpisodeLikeRepositoryImpl
import com.yy.myuko.shared.data.episode.api.EpisodeItemLikeApi
import com.yy.myuko.shared.data.interaction.api.InteractionApi
import com.yy.myuko.shared.domain.episode.EpisodeItemLikeRepository
import com.yy.myuko.shared.domain.episode.EpisodeLikeRepository
import org.koin.dsl.bind
import org.koin.dsl.module

val EpisodeLikeDataModule = module {
    // Both dependencies are optional; the API is created even when they are not registered.
    single { EpisodeItemLikeApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }
    // InteractionApi is resolved with get, so Koin throws when this singleton is first created if
    // no InteractionApi definition is registered, unlike the getOrNull lookups above.
    single { EpisodeLikeRepositoryImpl(get<InteractionApi>()) } bind EpisodeLikeRepository::class
    // Reuses the single EpisodeItemLikeApi instance declared above.
    single { EpisodeItemLikeRepositoryImpl(get<EpisodeItemLikeApi>()) } bind EpisodeItemLikeRepository::class
}
