/*
 * Registers the benefit data layer in Koin as singletons: a remote API, an operation guard,
 * pending-order settings, two snapshot stores and a named background coroutine scope.
 * BenefitRepositoryImpl is assembled from the remote, that scope and the guard, and it reports
 * back to BenefitCenterSwitch through callbacks. Optional dependencies are resolved with
 * getOrNull, so a missing registration becomes null instead of failing the lookup.
 */
package com.yy.myuko.shared.data.benefit.di

import com.yy.myuko.shared.data.account.accountOwnerKeyProvider
import com.yy.myuko.shared.data.benefit.BenefitOpGuard
import com.yy.myuko.shared.data.benefit.BenefitRepositoryImpl
import com.yy.myuko.shared.data.benefit.api.BenefitApi
import com.yy.myuko.shared.data.benefit.api.BenefitRemote
import com.yy.myuko.shared.data.benefit.local.BenefitMineSnapshotStore
import com.yy.myuko.shared.data.benefit.local.BenefitPendingOrderSettings
import com.yy.myuko.shared.domain.benefit.BenefitPendingOrderStore
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import kotlinx.coroutines.cancel
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * The qualifier keeps this scope apart from any other CoroutineScope binding, and the repository
 * must request it with the same qualifier.
 */
private val benefitBackgroundScope = named("benefitBackgroundScope")

/**
 * BenefitDataModule - 权益领取数据层模块
 * 提供 BenefitRemote、BenefitOpGuard、BenefitPendingOrderSettings、快照存储、后台协程作用域与 BenefitRepository 等单例绑定
 */
val BenefitDataModule = module {
    single<BenefitRemote> {
        // Both constructor arguments are optional and resolve to null when nothing is registered
        // for them.
        BenefitApi(getOrNull(), getOrNull())
    }

    // 以 RdicOpSupport.check 作为操作探测，判定结果回写到 BenefitCenterSwitch
    single<BenefitOpGuard> {
        val support = com.yy.myuko.business.base.rdic.RdicOpSupport(getOrNull())
        com.yy.myuko.shared.data.benefit.BenefitOpGuard(
            opCheck = support::check,
            onConsumed = com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch::updateOpGates,
        )
    }

    // bind exposes the same instance under BenefitPendingOrderStore as well as its concrete type.
    single { BenefitPendingOrderSettings(get()) } bind BenefitPendingOrderStore::class

    single { BenefitMineSnapshotStore() }

    single { com.yy.myuko.shared.data.benefit.local.BenefitCatalogSnapshotStore() }

    // BenefitRepository 使用的后台协程作用域，定义关闭时取消
    single(benefitBackgroundScope) {
        // With SupervisorJob, a failing child coroutine does not cancel its siblings or the scope,
        // so only onClose ends it.
        kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default,
        )
    } onClose { it?.cancel() }

    single<BenefitRepository> {
        // builtInSkinIds 通过 lazy 从 rootScope.getOrNull 取，SkinsManager / DefaultSkinSource 延迟到首次使用时解析。
        val koin = getKoin()
        // lazy defers the root-scope lookup until the first builtInSkinIds call and keeps that
        // first result, null included, for all later calls.
        val skinsManagerLazy = lazy { koin.scopeRegistry.rootScope.getOrNull<com.yy.myuko.business.skins.api.SkinsManager>() }
        val defaultSkinSourceLazy = lazy { koin.scopeRegistry.rootScope.getOrNull<com.yy.myuko.business.skins.data.local.DefaultSkinSource>() }
        BenefitRepositoryImpl(
            remote = get<BenefitRemote>(),
            scope = get<kotlinx.coroutines.CoroutineScope>(benefitBackgroundScope),
            // 账号域 owner key 由 accountOwnerKeyProvider 提供
            accountOwnerKeyProvider = accountOwnerKeyProvider(getOrNull()),
            builtInSkinIds = { builtInSkinIdsOf(skinsManagerLazy.value, defaultSkinSourceLazy.value) },
            benefitCenterSwitch = com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch.switches,
            opGuard = get<BenefitOpGuard>(),
            // 目录可用态回写到 BenefitCenterSwitch；
            // 每日激励事件来自 MembershipEntitlementChangeBus（未注册时为 null）
            updateCatalogUsable = com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch::updateCatalogUsable,
            dailyCheckInEvents = getOrNull<com.yy.myuko.shared.domain.membership.MembershipEntitlementChangeBus>()?.events,
        )
    }
}

/**
 * 汇总 SkinsManager 的服务端默认皮肤与 DefaultSkinSource 的默认皮肤 id 集合，任一来源为 null 时跳过。
 */
fun builtInSkinIdsOf(manager: com.yy.myuko.business.skins.api.SkinsManager?, source: com.yy.myuko.business.skins.data.local.DefaultSkinSource?): Set<String> =
    buildSet {
        // Duplicates collapse in the set: server ids a, b plus local ids b, c give {a, b, c}.
        manager?.let {
            it.serverDefaultsByMode.value.values.forEach { config -> add(config.skinsId) }
        }
        // A null source, or a null defaults value, adds nothing.
        source?.defaults?.value?.values?.forEach { config -> add(config.skinsId) }
    }
