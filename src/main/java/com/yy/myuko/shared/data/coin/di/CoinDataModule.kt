/*
 * Registers the coin data singletons with Koin: the API client, and the repository built on it.
 */
package com.yy.myuko.shared.data.coin.di

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.coin.CoinRepositoryImpl
import com.yy.myuko.shared.data.coin.api.CoinApi
import com.yy.myuko.shared.domain.coin.CoinRepository
import org.koin.dsl.bind
import org.koin.dsl.module

val CoinDataModule = module {
    // getOrNull passes null for any dependency that isn't registered, so this binding still
    // resolves without it.
    single { CoinApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }
    single { CoinRepositoryImpl(get<CoinApi>()) }.bind<CoinRepository>()
}
