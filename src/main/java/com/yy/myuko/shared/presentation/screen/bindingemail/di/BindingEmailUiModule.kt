/*
 * Registers one BindEmailOverlay with Koin, built from the auth and profile repositories, the app
 * settings and the user-status use case, and also exposes it as an OverlayProvider.
 */
package com.yy.myuko.shared.presentation.screen.bindingemail.di

import com.yy.myuko.core.ui.foundation.overlay.OverlayProvider
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.usecase.GetUserStatusUseCase
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.presentation.screen.bindingemail.BindEmailOverlay
import org.koin.dsl.bind
import org.koin.dsl.module

val BindingEmailUiModule = module {
    // Because this is single, the container builds the overlay once, and lookups by either type
    // get that same instance.
    single {
        BindEmailOverlay(get<AuthRepository>(), get<ProfileRepository>(), get<AppSettings>(), get<GetUserStatusUseCase>())
    } bind OverlayProvider::class
}
