/*
 * Koin module registering profile settings storage, the profile API and the profile repository as
 * singletons. The repository is built from the other two, a user id provider and a check for an
 * unknown login state. Koin binds it under the ProfileRepository interface, so consumers get the
 * same instance through either type.
 */
package com.yy.myuko.shared.data.profile.di

import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.account.accountUserIdProvider
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.profile.ProfileRepositoryImpl
import com.yy.myuko.shared.data.profile.api.ProfileApi
import com.yy.myuko.shared.data.profile.local.ProfileSettings
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.profile.ProfileRepository
import org.koin.dsl.bind
import org.koin.dsl.module

val ProfileDataModule = module {
    single<ProfileSettings> {
        ProfileSettings(get<Settings.Factory>())
    }
    // getOrNull yields null when SemanticInvoker or AuthSessionManager has no definition, so this
    // module still loads without them.
    single<ProfileApi> {
        ProfileApi(
            semanticInvoker = getOrNull<SemanticInvoker>(),
            authSessionManager = getOrNull<AuthSessionManager>(),
        )
    }
    single<ProfileRepositoryImpl> {
        // Captured by the unknown-session lambda, which returns false when this is null.
        val authSessionManager = getOrNull<AuthSessionManager>()
        ProfileRepositoryImpl(
            api = get<ProfileApi>(),
            settings = get<ProfileSettings>(),
            userIdProvider = accountUserIdProvider(authSessionManager),
            unknownSessionStateProvider = {
                authSessionManager?.loginState?.value is LoginState.Unknown
            },
        )
    } bind ProfileRepository::class
}
