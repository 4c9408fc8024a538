/*
 * Wires the membership data layer into one Koin module of singletons, each built on first request
 * and then shared. Transport, login session and account sources are looked up with getOrNull, so
 * the module still resolves when they are absent, while settings, platform context and the welfare
 * API must be registered elsewhere. The download-concurrency preference combines the rights
 * repository, the local store and the current account.
 */
package com.yy.myuko.shared.data.membership.di

import com.yy.myuko.shared.data.account.accountUserIdProvider
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.membership.DownloadConcurrencyRightsRepositoryImpl
import com.yy.myuko.shared.data.membership.MembershipIconPrefetcher
import com.yy.myuko.shared.data.membership.MembershipRepositoryImpl
import com.yy.myuko.shared.data.membership.api.MembershipCatalogApi
import com.yy.myuko.shared.data.membership.local.DownloadConcurrencyLocalSettings
import com.yy.myuko.shared.data.membership.local.MembershipSettings
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyLocalStore
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyPreference
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyRightsRepository
import com.yy.myuko.shared.domain.membership.MembershipRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * 会员数据层的 Koin 接线。
 *
 * - `MembershipSettings`：会员本地设置
 * - `MembershipCatalogApi`：会员 catalog 接口，transport 与登录态均为可选依赖
 * - `MembershipRepositoryImpl`：实现 domain `MembershipRepository`，把登录态以 lambda 注入
 */
val MembershipDataModule =
    module {
        single { MembershipSettings(settings = get()) }
        single {
            MembershipCatalogApi(
                transport = getOrNull(),
                loginStore = getOrNull(),
            )
        }
        single<DownloadConcurrencyRightsRepository> {
            DownloadConcurrencyRightsRepositoryImpl(
                transport = getOrNull(),
                loginStore = getOrNull<AuthSessionManager>(),
            )
        }
        single<DownloadConcurrencyLocalStore> {
            DownloadConcurrencyLocalSettings(settings = get())
        }
        single<DownloadConcurrencyPreference> {
            // Its scope uses a SupervisorJob, so one failed child coroutine does not cancel the
            // others, and it runs on Dispatchers.Default.
            DownloadConcurrencyPreference(
                rightsSource = get<DownloadConcurrencyRightsRepository>(),
                localStore = get(),
                userIdProvider = accountUserIdProvider(getOrNull()),
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
            )
        }
        // Registered under the concrete class and bound to MembershipRepository, so lookups by
        // either type return the same instance.
        single<MembershipRepositoryImpl> {
            // The session manager is resolved once, but both lambdas read loginState.value on
            // every call. Without a session manager, the user id is null and login is never
            // pending. A blank user id also counts as null.
            val login = getOrNull<AuthSessionManager>()
            MembershipRepositoryImpl(
                api = get(),
                settings = get(),
                welfareApi = get(),
                currentUserIdProvider = {
                    (login?.loginState?.value as? LoginState.LoggedIn)?.userId
                        ?.takeIf { it.isNotBlank() }
                },
                isLoginPending = {
                    login?.loginState?.value is LoginState.Unknown
                },
                dispatcher = Dispatchers.Default,
            )
        } bind MembershipRepository::class
        single {
            MembershipIconPrefetcher(platformContext = get(), settings = get())
        }
    }
