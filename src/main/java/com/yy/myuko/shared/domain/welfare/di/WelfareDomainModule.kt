/*
 * Registers the welfare domain's use cases as Koin singletons, each built from repositories or
 * other definitions in the container. Most take a single `get()`, which Koin resolves by the
 * constructor parameter's type. Watch-duration reporting is wired in three linked definitions: a
 * qualified coroutine scope, a reporter that runs on that scope, and a status use case that
 * depends on the reporter. Makeup sign-in gets its rules through the `SignInMakeupPrivilegePolicy`
 * binding rather than a concrete class.
 */
package com.yy.myuko.shared.domain.welfare.di

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.membership.MembershipEntitlementChangeBus
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.welfare.NoSignInMakeupPrivilege
import com.yy.myuko.shared.domain.welfare.SignInMakeupPrivilegePolicy
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.usecase.BindInviteCodeUseCase
import com.yy.myuko.shared.domain.welfare.usecase.ClaimActivityUseCase
import com.yy.myuko.shared.domain.welfare.usecase.CompleteTaskUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetExchangeOrderStatusUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetInviteInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetPrivilegeSupplyConfigUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetPrivilegeSupplyUserLevelUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetServerTimeUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetSignInCalendarUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetSignInDoubleStatusUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetSignInRewardPreviewUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskListUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskProgressUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskRewardStatusUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipPlansUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWalletInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWatchDurationStatusUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWelfareHubUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWelfarePageSnapshotUseCase
import com.yy.myuko.shared.domain.welfare.usecase.MakeupSignInUseCase
import com.yy.myuko.shared.domain.welfare.usecase.ReportShareUseCase
import com.yy.myuko.shared.domain.welfare.usecase.ReportWatchDurationUseCase
import com.yy.myuko.shared.domain.welfare.usecase.SignInUseCase
import com.yy.myuko.shared.domain.welfare.usecase.SubscribeWithCoinsUseCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * The qualifier keeps this scope apart from any unqualified `CoroutineScope` binding. The
 * definition and the lookup in the reporter must use this same value, or `get` cannot resolve the
 * scope.
 */
private val watchDurationReportScope = named("watchDurationReportScope")

/**
 * Definitions are resolved only when an instance is first created, not in declaration order. That
 * is why the status use case can depend on `ReportWatchDurationUseCase`, which is declared further
 * down.
 */
val WelfareDomainModule: Module = module {
    single { GetVipCenterInfoUseCase(get()) }
    single { GetVipPlansUseCase(get()) }
    single { GetSignInCalendarUseCase(get()) }
    single { GetSignInRewardPreviewUseCase(get()) }
    single { GetSignInDoubleStatusUseCase(get()) }
    single { GetTaskListUseCase(get()) }
    single { GetWelfarePageSnapshotUseCase(get()) }
    single { GetTaskProgressUseCase(get()) }
    // Only the `loginState` property is passed, not the whole `AuthRepository`. Because this is a
    // singleton, the property is read once, when the use case is first created.
    single {
        GetPrivilegeSupplyConfigUseCase(
            get<WelfareRepository>(),
            get<AuthRepository>().loginState,
            get<MembershipEntitlementChangeBus>(),
        )
    }
    single {
        GetPrivilegeSupplyUserLevelUseCase(
            get<AuthRepository>(),
            get<MembershipRepository>(),
        )
    }
    single { GetTaskRewardStatusUseCase(get()) }
    // Receives the same reporter singleton as every other consumer, so status reads and reports
    // share one instance.
    single {
        GetWatchDurationStatusUseCase(
            get<WelfareRepository>(),
            get<ReportWatchDurationUseCase>(),
        )
    }
    // 观看时长上报使用独立的 scope，不绑 ViewModel；Koin 关闭时随 onClose 取消。
    single<CoroutineScope>(watchDurationReportScope) {
            // With `SupervisorJob`, a failing child coroutine does not cancel its siblings or the
            // scope. Later reports can still be launched after one of them fails.
            CoroutineScope(
                SupervisorJob() + Dispatchers.IO
            )
        }.onClose { it?.cancel() }
    // The reporter is a singleton on the app-wide scope, so reports it launches are not tied to
    // any screen's lifetime.
    single {
        ReportWatchDurationUseCase(
            get<WelfareRepository>(),
            get<AuthRepository>().loginState,
            get<CoroutineScope>(watchDurationReportScope),
        )
    }
    single { GetWalletInfoUseCase(get()) }
    single { GetServerTimeUseCase(get()) }
    single { SignInUseCase(get()) }
    // The binding is declared under the interface type, so `MakeupSignInUseCase` receives whatever
    // policy is bound here, currently the `NoSignInMakeupPrivilege` object.
    single<SignInMakeupPrivilegePolicy> { NoSignInMakeupPrivilege }
    single {
        MakeupSignInUseCase(
            get<WelfareRepository>(),
            get<SignInMakeupPrivilegePolicy>(),
        )
    }
    single { CompleteTaskUseCase(get()) }
    single { ReportShareUseCase(get()) }
    single { SubscribeWithCoinsUseCase(get()) }
    single { GetExchangeOrderStatusUseCase(get()) }
    single { GetWelfareHubUseCase(get()) }
    single { ClaimActivityUseCase(get()) }
    single { GetInviteInfoUseCase(get()) }
    single { BindInviteCodeUseCase(get()) }
}
