/*
 * Wires the comment data layer into Koin as singletons, exposing the repository implementation
 * under the CommentRepository interface.
 */
package com.yy.myuko.shared.data.comment.di

import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.cache.cacheOwnerKeyOf
import com.yy.myuko.shared.data.comment.api.CommentApi
import com.yy.myuko.shared.data.comment.repository.CommentRepositoryImpl
import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import org.koin.dsl.bind
import org.koin.dsl.module

val CommentDataModule = module {
    // Both constructor arguments use getOrNull, so the API still resolves when either optional
    // dependency is unregistered.
    single { CommentApi(getOrNull(), getOrNull()) }
    // The cache owner key comes from the session manager, which may be absent.
    single {
        CommentRepositoryImpl(
            commentApi = get(),
            interactionApi = get(),
            cacheOwnerKey = cacheOwnerKeyOf(getOrNull<AuthSessionManager>()),
        )
    } bind CommentRepository::class
}
