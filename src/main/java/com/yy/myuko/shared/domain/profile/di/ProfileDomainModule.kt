/*
 * Registers the nickname validator and the profile use cases with Koin as singletons.
 */
package com.yy.myuko.shared.domain.profile.di

import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase
import com.yy.myuko.shared.domain.profile.usecase.NicknameValidator
import com.yy.myuko.shared.domain.profile.usecase.UpdateProfileUseCase
import org.koin.dsl.module

val ProfileDomainModule = module {
    single { NicknameValidator() }
    single { GetUserProfileUseCase(get()) }
    // Both get() calls resolve by type: a ProfileRepository and the NicknameValidator registered
    // above.
    single { UpdateProfileUseCase(get(), get()) }
}
