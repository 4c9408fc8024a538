/*
 * Validates a nickname change, then submits the profile update with the name trimmed.
 */
package com.yy.myuko.shared.domain.profile.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.profile.error.ProfileError
import com.yy.myuko.shared.domain.profile.model.UpdateProfileInput
import com.yy.myuko.shared.domain.profile.model.UserProfile

/** 修改资料：改昵称时先按昵称规则校验（去首尾空格后提交）。 */
class UpdateProfileUseCase(
    private val repository: ProfileRepository,
    private val nicknameValidator: NicknameValidator,
) {
    suspend operator fun invoke(input: UpdateProfileInput): Either<ProfileError, UserProfile> = either {
        // A validation Left ends the either block before the repository is called; a null name
        // skips validation. Validation sees the name before trimming.
        input.name?.let { nicknameValidator.validate(it).bind() }
        // Only name is replaced, e.g. " abc " is sent as "abc".
        repository.updateProfile(input.copy(name = input.name?.trim())).bind()
    }
}
