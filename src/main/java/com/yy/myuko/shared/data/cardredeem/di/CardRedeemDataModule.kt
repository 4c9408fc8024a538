/*
 * Koin module that registers the card-redeem API as a single shared instance.
 */
package com.yy.myuko.shared.data.cardredeem.di

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.cardredeem.api.CardRedeemApi
import org.koin.dsl.module

val CardRedeemDataModule = module {
    // getOrNull passes null instead of failing when SemanticInvoker or AuthSessionManager is not
    // registered, so the API is still created without them.
    single { CardRedeemApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }
}
