/*
 * Registers a Koin module that provides one shared InteractionApi, built from a SemanticInvoker
 * and an AuthSessionManager when those are registered.
 */
package com.yy.myuko.shared.data.interaction.di

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.interaction.api.InteractionApi
import org.koin.core.module.Module
import org.koin.dsl.module

val InteractionDataModule: Module = module {
    // getOrNull passes null rather than failing when either dependency is absent from the
    // container.
    single<InteractionApi> { InteractionApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }
}
