/*
 * Registers Koin singletons for the ad UI layer: an ad-free incentive frequency controller and its
 * overlay, rewarded and prepared-session ad overlays (all three overlays also bound as
 * OverlayProvider), a stuck-ad watchdog reporter, a page-presence probe, a slot memo and a task
 * reward runner built from them. Optional host bindings are fetched with getOrNull, and the guard
 * and orientation lock fall back to noop objects, so those two always resolve. One watchdog
 * reporter singleton is shared by both ad overlays. The runner pulls both overlays and the slot
 * memo, so resolving it creates them if needed; the memo is instead created eagerly at module
 * start.
 */
package com.yy.myuko.shared.presentation.ad.di

import com.russhwolf.settings.Settings
import com.yy.myuko.core.ui.foundation.overlay.OverlayProvider
import com.yy.myuko.feature.ad.adapter.advertising.AdPagePresenceProbe
import com.yy.myuko.shared.data.app.AppVisibilityTracker
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.data.behavior.catalog.TelemetryPoint
import com.yy.myuko.shared.data.perf.AdBackoffConfigRepository
import com.yy.myuko.shared.data.perf.AdBackoffSwitch
import com.yy.myuko.shared.data.perf.PerfDebug
import com.yy.myuko.shared.data.welfare.PrivilegeSupplyConfigDebug
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.ad.usecase.ObserveAdRewardUseCase
import com.yy.myuko.shared.domain.ad.usecase.PreparedRewardSessionUseCase
import com.yy.myuko.shared.domain.auth.AccessTokenRenewer
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.welfare.usecase.CompleteTaskUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetPrivilegeSupplyConfigUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetPrivilegeSupplyUserLevelUseCase
import com.yy.myuko.shared.presentation.ad.AdHostOrientationLock
import com.yy.myuko.shared.presentation.ad.AdStuckWatchdogReporter
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.ad.PreparedRewardAdOverlay
import com.yy.myuko.shared.presentation.ad.RewardedAdOverlay
import com.yy.myuko.shared.presentation.ad.SettingsTaskRewardDenyStore
import com.yy.myuko.shared.presentation.ad.StuckAdOverlayGuard
import com.yy.myuko.shared.presentation.ad.TaskRewardDenyStore
import com.yy.myuko.shared.presentation.ad.TaskRewardSlotMemo
import com.yy.myuko.shared.presentation.ad.adPagePresenceProbeOf
import com.yy.myuko.shared.presentation.ad.reportWatchdogForceCloseOutcome
import com.yy.myuko.shared.presentation.ad.reportsWatchdogForceClose
import com.yy.myuko.shared.presentation.ad.stuckAdWatchdogScene
import com.yy.myuko.shared.presentation.component.adfree.AdFreeIncentiveFrequencyController
import com.yy.myuko.shared.presentation.component.adfree.AdFreeIncentiveOverlay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * 「广告」维度的 Koin UI bean：免广告激励频控与弹窗、激励广告弹窗、预取会话广告弹窗、
 * 卡死看门狗上报、广告页在场探针、激励 slot 记忆与任务奖励 runner。
 * 宿主守卫经 [StuckAdOverlayGuard] 可选注入，未注册时回落 noop。
 */
val AdUiModule = module {
    // 免广告激励频控：配置经 [GetPrivilegeSupplyConfigUseCase] 拉取后套用调试覆盖，用户档位取自
    // [GetPrivilegeSupplyUserLevelUseCase]。
    single<AdFreeIncentiveFrequencyController> {
        val settings = get<Settings.Factory>()
        // The config use case is resolved once here, but the loadConfig lambda below calls it and
        // reapplies the debug override on every invocation by the controller.
        val getConfig: GetPrivilegeSupplyConfigUseCase = get()
        // userLevel is a bound reference to one use case instance resolved now, so later calls
        // reuse that instance.
        AdFreeIncentiveFrequencyController(
            settingsFactory = settings,
            loadConfig = { PrivilegeSupplyConfigDebug.apply(getConfig()) },
            userLevel = get<GetPrivilegeSupplyUserLevelUseCase>()::invoke,
        )
    }
    // Only advertisingState is optional; the controller, session launcher and SDK gate must be
    // registered or creating this overlay fails.
    single<AdFreeIncentiveOverlay> {
        AdFreeIncentiveOverlay(
            controller = get(),
            launchSession = get(),
            sdkReadyGate = get(),
            advertisingState = getOrNull(),
        )
    }.bind(OverlayProvider::class)

    // 卡死看门狗上报：每次上报发射行为点；需强制关闭时经守卫（未注册回落 noop）执行并上报强制关闭结果。
    single<AdStuckWatchdogReporter> {
        // Resolved once when the reporter is built and captured by the lambda for all later
        // reports.
        val behaviorTracker: BehaviorTracker = get()
        AdStuckWatchdogReporter { stage, snapshot ->
            behaviorTracker.emit(
                TelemetryPoint.MONETIZATION_AD_STUCK_WATCHDOG,
                scene = stuckAdWatchdogScene(stage, snapshot),
            )
            // The stuck point is emitted for every report first; the force-close path runs only
            // when this check passes, so one report emits at most two telemetry points.
            if (reportsWatchdogForceClose(stage, snapshot)) {
                // Looked up inside the callback, so the guard is resolved on each force-close
                // report rather than once at creation.
                val guard = getOrNull<StuckAdOverlayGuard>() ?: StuckAdOverlayGuard.noop
                // The risk point is emitted only if reportWatchdogForceCloseOutcome invokes this
                // callback, using the scene it supplies.
                reportWatchdogForceCloseOutcome(stage, snapshot, guard) { forceCloseScene ->
                    behaviorTracker.emit(
                        TelemetryPoint.RISK_AD_WATCHDOG_FORCE_CLOSE,
                        scene = forceCloseScene,
                    )
                }
            }
        }
    }

    // 广告页在场探针：基于宿主守卫构造，守卫未注册时回落 noop。
    single<AdPagePresenceProbe> {
        // Unlike the reporter, the guard here is resolved once when the probe is created.
        adPagePresenceProbeOf(getOrNull<StuckAdOverlayGuard>() ?: StuckAdOverlayGuard.noop)
    }

    // 激励广告弹窗：守卫与横竖屏锁均为可选注入，未注册时回落 noop。
    single<RewardedAdOverlay> {
        // Both ad overlays receive the same AdStuckWatchdogReporter singleton; only this one takes
        // a host orientation lock.
        RewardedAdOverlay(
            sessionUseCase = get(),
            adClient = get(),
            reportEventUseCase = get(),
            stuckWatchdogReporter = get<AdStuckWatchdogReporter>(),
            stuckAdOverlayGuard = getOrNull<StuckAdOverlayGuard>() ?: StuckAdOverlayGuard.noop,
            hostOrientationLock = getOrNull<AdHostOrientationLock>() ?: AdHostOrientationLock.noop,
        )
    }.bind(OverlayProvider::class)

    // 预取会话广告弹窗。
    single<PreparedRewardAdOverlay> {
        // Same wiring as the rewarded overlay, minus the orientation lock.
        PreparedRewardAdOverlay(
            sessionUseCase = get(),
            adClient = get(),
            reportEventUseCase = get(),
            stuckWatchdogReporter = get<AdStuckWatchdogReporter>(),
            stuckAdOverlayGuard = getOrNull<StuckAdOverlayGuard>() ?: StuckAdOverlayGuard.noop,
        )
    }.bind(OverlayProvider::class)

    // 激励触发 slot 记忆：有 Settings.Factory 时持久化，否则退回内存存储；启动即创建并在 IO 上预热。
    single<TaskRewardSlotMemo>(createdAtStart = true) {
        // When AdvertisingState is absent, liveSlots always yields null.
        val advertisingState = getOrNull<AdvertisingState>()
        // A registered Settings.Factory means the key survives restarts; otherwise the object
        // below keeps it only in memory.
        val slotMemoStore = getOrNull<Settings.Factory>()?.let { SettingsTaskRewardDenyStore(it) }
            ?: object : TaskRewardDenyStore {
                // Holds one key for the life of this singleton; write(null) clears it and read
                // then returns null.
                private var key: String? = null
                override fun read(): String? = key
                override fun write(key: String?) { this.key = key }
            }
        // bootCache is optional and may be null.
        val memo = TaskRewardSlotMemo(
            store = slotMemoStore,
            bootCache = getOrNull(),
            liveSlots = { advertisingState?.deliveredSlots?.value },
        )
        // The memo is returned before warm-up finishes, so early callers can reach it while
        // warm-up on the IO pool is still running.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            memo.warmUp()
        }
        memo
    }

    // 任务奖励广告 runner：可选依赖（可见性、鉴权续期、网络状态、退避配置）未注册时传 null。
    single {
        // One PreparedRewardAdOverlay singleton supplies both preparedAdOverlay and
        // windowOrientationKnown, so the two refer to the same overlay.
        val preparedOverlay = get<PreparedRewardAdOverlay>()
        // Resolved once; both backoff lambdas below capture this reference.
        val backoffRepository = getOrNull<AdBackoffConfigRepository>()
        // appVisible and isOnline pass the trackers' properties, or null when a tracker is not
        // registered.
        AdTaskRewardRunner(
            adOverlay = get<RewardedAdOverlay>(),
            observeAdReward = get<ObserveAdRewardUseCase>(),
            completeTask = get<CompleteTaskUseCase>(),
            adSdkReadyGate = get<AdSdkReadyGate>(),
            preparedSessionUseCase = get<PreparedRewardSessionUseCase>(),
            preparedAdOverlay = preparedOverlay,
            windowOrientationKnown = preparedOverlay.windowOrientationObserved,
            appVisible = getOrNull<AppVisibilityTracker>()?.visible,
            tokenRenewer = getOrNull<AccessTokenRenewer>(),
            isOnline = getOrNull<DownloadNetworkMonitor>()?.isOnline,
            backoffEnabled = {
                // 调试强开或远程开关；未注册退避配置仓库时远程开关按开处理。
                AdBackoffSwitch.enabled(
                    PerfDebug.adBackoffDebug(),
                    backoffRepository?.current() ?: true,
                )
            },
            refreshBackoffConfig = if (backoffRepository != null) { { backoffRepository.refresh() } } else null,
            taskRewardSlotMemo = get<TaskRewardSlotMemo>(),
        )
    }
}
