/*
 * Tests two episode use cases against hand-written repositories. ToggleLikeUseCase must drop a
 * video's cached engagement counts only when the like call succeeds.
 * GetEpisodeItemEngagementUseCase must hide the user's own like once logged out, while keeping the
 * count. Every member the use cases should not reach throws via error("unused"), so any unexpected
 * call fails the test.
 */
package com.yy.myuko.shared.domain.episode

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.engagement.EngagementCountRepository
import com.yy.myuko.shared.domain.engagement.error.EngagementError
import com.yy.myuko.shared.domain.engagement.model.EngagementCount
import com.yy.myuko.shared.domain.episode.error.LikeError
import com.yy.myuko.shared.domain.episode.model.EpisodeItemLikeStatus
import com.yy.myuko.shared.domain.episode.model.LikeStatus
import com.yy.myuko.shared.domain.episode.usecase.GetEpisodeItemEngagementUseCase
import com.yy.myuko.shared.domain.episode.usecase.ToggleLikeUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class EpisodeLikeUseCasesTest {
    /**
     * Records each invalidated video id in call order; getCounts throws if reached.
     */
    private class Counts : EngagementCountRepository {
        val invalidated = mutableListOf<String>()
        override suspend fun getCounts(videoIds: List<String>): Either<EngagementError, List<EngagementCount>> = error("unused")
        override fun invalidate(videoId: String) { invalidated += videoId }
    }

    /**
     * Answers every toggleLike with the same fixed result, success or LikeError.
     */
    private class Likes(private val answer: Either<LikeError, LikeStatus>) : EpisodeLikeRepository {
        override suspend fun toggleLike(videoId: String) = answer
        override suspend fun isLiked(videoId: String): Either<LikeError, Boolean> = error("unused")
    }

    @Test
    fun onlyALikeThatWentThroughDropsTheCachedCounts() = runBlocking {
        val counts = Counts()
        // Both use cases share one Counts: v1 succeeds and v2 fails with UserNotLoggedIn, so only
        // v1 may appear.
        ToggleLikeUseCase(Likes(LikeStatus(isLiked = true, likeCount = 3).right()), counts)("v1")
        ToggleLikeUseCase(Likes(LikeError.UserNotLoggedIn.left()), counts)("v2")
        assertEquals(listOf("v1"), counts.invalidated)
    }

    @Test
    fun withoutALoginTheUsersOwnEpisodeLikesAreUnknown() = runBlocking {
        // Always returns one status: episode 1, liked, with 5 likes.
        val items = object : EpisodeItemLikeRepository {
            override suspend fun toggleLike(videoId: String, episodeNum: Int, playerCode: String?) = error("unused")
            override suspend fun isLiked(videoId: String, episodeNum: Int): Either<LikeError, Boolean> = error("unused")
            override suspend fun getStatuses(videoId: String) = listOf(EpisodeItemLikeStatus(1, isLiked = true, likeCount = 5)).right()
        }
        // A mutable flow lets the test log out between two calls of the same use case instance.
        val login = MutableStateFlow<LoginState>(LoginState.LoggedIn("u1"))
        // Implements all of AuthRepository, but only loginState is meant to be read.
        val auth = object : AuthRepository {
            override val loginState = login
            override suspend fun getEncryptPublicKey(): Either<DomainError, String> = error("unused")
            override suspend fun register(input: com.yy.myuko.shared.domain.auth.model.RegisterInput, publicKey: String) = error("unused")
            override suspend fun sendVerifyCode(email: String, type: com.yy.myuko.shared.domain.auth.model.CodeType, extra: String?) = error("unused")
            override suspend fun refreshUserProfile() = error("unused")
            override suspend fun getPasswordPolicy() = error("unused")
            override suspend fun login(input: com.yy.myuko.shared.domain.auth.model.LoginInput, publicKey: String, usedRememberedCredential: Boolean): Either<DomainError, com.yy.myuko.shared.domain.auth.model.LoginResult> = error("unused")
            override fun saveLoginSession(data: com.yy.myuko.shared.domain.auth.model.LoginData) = error("unused")
            override suspend fun logout() = error("unused")
            override suspend fun getUserStatus(): Either<DomainError, com.yy.myuko.shared.domain.auth.model.UserStatus> = error("unused")
            override suspend fun getEmailSuffixes(): Either<DomainError, List<String>> = error("unused")
            override suspend fun changePassword(oldPassword: String, newPassword: String, publicKey: String): Either<DomainError, Unit> = error("unused")
            override suspend fun forgetPassword(input: com.yy.myuko.shared.domain.auth.model.ForgetPasswordInput, publicKey: String): Either<DomainError, Unit> = error("unused")
        }
        val useCase = GetEpisodeItemEngagementUseCase(items, auth)
        // While logged in, the status passes through unchanged.
        assertEquals(listOf(EpisodeItemLikeStatus(1, true, 5)), useCase("v1").getOrNull())
        login.value = LoginState.LoggedOut
        // After logout the count of 5 survives, isLiked becomes false and isLikedKnown false.
        assertEquals(listOf(EpisodeItemLikeStatus(1, false, 5, isLikedKnown = false)), useCase("v1").getOrNull())
    }
}
