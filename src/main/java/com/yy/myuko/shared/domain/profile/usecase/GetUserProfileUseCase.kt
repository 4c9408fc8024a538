/*
 * Returns the current user's profile through the repository, passing forceRefresh through.
 */
package com.yy.myuko.shared.domain.profile.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.profile.error.ProfileError
import com.yy.myuko.shared.domain.profile.model.UserProfile

class GetUserProfileUseCase(private val repository: ProfileRepository) {
    /**
     * With forceRefresh false, the repository may answer with the profile already loaded in this
     * session.
     */
    suspend operator fun invoke(forceRefresh: Boolean = false): Either<ProfileError, UserProfile> =
        repository.getUserProfile(forceRefresh)
}
