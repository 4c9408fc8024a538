/*
 * Registers one shared ResolveApi in Koin. getOrNull leaves either dependency null when it is not
 * bound, instead of failing.
 */
package com.yy.myuko.shared.data.resolve.di

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.resolve.api.ResolveApi
import org.koin.dsl.module

val ResolveDataModule = module {
    single { ResolveApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }
}
