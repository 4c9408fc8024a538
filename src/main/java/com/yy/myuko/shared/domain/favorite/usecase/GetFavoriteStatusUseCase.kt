/*
 * Answers one video's favorite status after a login check.
 */
package com.yy.myuko.shared.domain.favorite.usecase

import arrow.core.Either
import arrow.core.left
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.favorite.FavoriteRepository
import com.yy.myuko.shared.domain.favorite.error.FavoriteError

/** 单个视频是否已收藏；未登录返回 [FavoriteError.UserNotLoggedIn]。 */
class GetFavoriteStatusUseCase(
    private val repository: FavoriteRepository,
    private val authRepository: AuthRepository,
) {
    suspend operator fun invoke(videoId: String): Either<FavoriteError, Boolean> {
        if (authRepository.loginState.value !is LoginState.LoggedIn) return FavoriteError.UserNotLoggedIn.left()
        // A video missing from the returned map counts as not favorited, so the answer is never
        // unknown; only a failed lookup gives a Left.
        return repository.getFavoriteStatus(listOf(videoId)).map { it[videoId] == true }
    }
}
