/*
 * Wires the behavior and channel-anomaly reporting graph into a Koin module, where every binding
 * is a singleton created on first request. BehaviorTracker and ChannelAnomalyReporter each get
 * their own coroutine scope and are started as soon as they are built; RiskEnvTelemetryDriver,
 * declared last, is also started inside its factory. The four event sinks (server degraded,
 * bootstrap handoff, ad firm breaker, compress) all forward events to the one
 * ChannelAnomalyReporter. They look it up from the root scope only when an event is submitted, not
 * when the sink is built. The tracker pulls piggyback data from that same reporter, and the
 * reporter's uploader posts through the shared BehaviorReportApi.
 */
package com.yy.myuko.shared.data.behavior.di

import android.content.Context
import com.yy.myuko.api.heartbeat.probe.ServerDegradedSink
import com.yy.myuko.api.secure.bootstrap.BootstrapHandoffSink
import com.yy.myuko.api.secure.encryption.CompressReportSink
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.component.ktor.addressing.rdic.RdicOfflineGrace
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.system.files
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.data.app.AppVisibilityTracker
import com.yy.myuko.shared.data.app.foregroundOfflineGraceMs
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.data.behavior.BehaviorPendingFileStore
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.data.behavior.api.BehaviorReportApi
import com.yy.myuko.shared.data.behavior.gate.TelemetryGate
import com.yy.myuko.shared.data.behavior.risk.RiskEnvProbe
import com.yy.myuko.shared.data.behavior.risk.RiskEnvTelemetryDriver
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.data.network.report.AdFirmBreakerReporter
import com.yy.myuko.shared.data.network.report.BackgroundNetworkBlockGuard
import com.yy.myuko.shared.data.network.report.BootstrapHandoffReporter
import com.yy.myuko.shared.data.network.report.ChannelAnomalyAggregator
import com.yy.myuko.shared.data.network.report.ChannelAnomalyBehaviorUploader
import com.yy.myuko.shared.data.network.report.ChannelAnomalyPendingFileStore
import com.yy.myuko.shared.data.network.report.ChannelAnomalyReporter
import com.yy.myuko.shared.data.network.report.CompressReporter
import com.yy.myuko.shared.data.network.report.ForegroundServiceProbe
import com.yy.myuko.shared.data.network.report.IpSwitchReportNetworkFields
import com.yy.myuko.shared.data.network.report.ServerDegradedReporter
import com.yy.myuko.shared.domain.device.DeviceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * 行为上报 / 通道异常上报 DI。
 *
 * `sessionProvider` 用 [DeviceRepository] 的 deviceId,读取失败或为空白 → null。
 *
 * [ChannelAnomalyReporter] 为单例,各上报 sink 通过 rootScope 取同一实例提交事件。
 */
val BehaviorDataModule: Module = module {
    // Both dependencies are optional, so the API can still be built when neither SemanticInvoker
    // nor RdicSessionAuthority is registered.
    single { BehaviorReportApi(getOrNull<SemanticInvoker>(), getOrNull<RdicSessionAuthority>()) }
    // 配置读取:collectConfigs 走 ClientConfigApi.resolve,snapshotConfigs 读缓存
    single {
        // A failed resolve turns into null through getOrNull(), so collectConfigs yields null
        // rather than throwing.
        TelemetryGate(
            collectConfigs = { get<ClientConfigApi>().resolve().getOrNull()?.configs },
            snapshotConfigs = { get<ClientConfigApi>().resolveCachedOrNull() },
        )
    }
    // sessionProvider:deviceId 经 DeviceRepository runCatching 兜底取
    single {
        val deviceRepo = get<DeviceRepository>()
        // Keeps the Koin instance so that lambdas invoked later can resolve bindings at call time
        // rather than at construction time.
        val scopeSnapshot = getKoin()
        // start() runs before the instance is returned, so the tracker is already running by the
        // time anyone injects it. The SupervisorJob keeps one failed child coroutine from
        // cancelling the others in this scope.
        BehaviorTracker(
            api = get(),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
            sessionProvider = { runCatching { deviceRepo.getDeviceId() }.getOrNull()?.takeIf { it.isNotBlank() } },
            telemetryGate = getOrNull<TelemetryGate>(),
            visible = get<AppVisibilityTracker>().visible,
            pending = BehaviorPendingFileStore(
                get<Context>().files.dataDir.resolve("behavior-pending"),
            ),
            // 通过 rootScope 延迟取 ChannelAnomalyReporter;未注册时返回 null
            piggyback = { freeze -> scopeSnapshot.scopeRegistry.rootScope.getOrNull<ChannelAnomalyReporter>()?.takePiggyback(freeze) },
        ).also { it.start() }
    }
    // This one instance is shared by BehaviorTracker, the offline grace, and
    // BackgroundNetworkBlockGuard.
    single { AppVisibilityTracker() }
    // 离线宽限按前后台状态计算
    single {
        val tracker = get<AppVisibilityTracker>()
        // The grace is recomputed with the current time on every call, so it follows
        // foreground/background changes instead of being fixed at creation.
        RdicOfflineGrace { tracker.foregroundOfflineGraceMs(currentTimeMillis()) }
    }
    // 通道异常上报单例
    single {
        val deviceRepository = get<DeviceRepository>()
        val api = get<BehaviorReportApi>()
        // May be null; the isEnabled lambda below falls back to each event's defaultEnabled in
        // that case.
        val telemetryGate: TelemetryGate? = getOrNull<TelemetryGate>()
        val ipSwitchNetworkFields = IpSwitchReportNetworkFields(
            deviceProvider = get<DeviceProvider>(),
            appSettings = get<AppSettings>(),
        )
        // Unlike BehaviorTracker's sessionProvider, deviceIdProvider does not drop blank ids. Only
        // a thrown exception becomes null. networkFields passes on just the "net" entry of the
        // collected map.
        val uploader = ChannelAnomalyBehaviorUploader(
            post = api::report,
            networkFields = { ipSwitchNetworkFields.collect()["net"] },
            deviceIdProvider = { runCatching { deviceRepository.getDeviceId() }.getOrNull() },
        )
        // 仅在注册了 ForegroundServiceProbe 时启用后台网络拦截判断
        val networkGuard: BackgroundNetworkBlockGuard? = getOrNull<ForegroundServiceProbe>()?.let { fs ->
            BackgroundNetworkBlockGuard(
                appStateProvider = get<AppVisibilityTracker>(),
                hasForegroundService = fs,
            )
        }
        // When no guard exists, isBackgroundNetworkBlocked always reports false.
        // drainPiggybackEvents hands the uploader's conversion to the reporter, so piggyback
        // events share the upload format.
        ChannelAnomalyReporter(
            aggregator = ChannelAnomalyAggregator(
                deviceProfile = { ipSwitchNetworkFields.collect() },
            ),
            pending = ChannelAnomalyPendingFileStore(
                get<Context>().files.dataDir.resolve("channel-anomaly-pending"),
            ),
            uploader = { evts -> uploader.upload(evts) },
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
            isEnabled = { p -> telemetryGate?.isEnabled(p) ?: p.defaultEnabled },
            isBackgroundNetworkBlocked = { networkGuard?.isLikelySystemBlocked() ?: false },
            drainPiggybackEvents = uploader::toBehaviorEvents,
        ).also { it.start() }
    }
    // This uses get() rather than getOrNull() in submit, so a submission throws if
    // ChannelAnomalyReporter cannot be resolved at that moment.
    single<ServerDegradedSink> {
        val scopeSnapshot = getKoin()
        // readLog and writeLog persist the report log through AppSettings, so it outlives this
        // instance.
        val appSettings = get<AppSettings>()
        val ipSwitchNetworkFields = IpSwitchReportNetworkFields(
            deviceProvider = get<DeviceProvider>(),
            appSettings = appSettings,
        )
        // This scope only runs delayed blocks. For example, schedule(5000, block) launches a
        // coroutine that waits 5000 ms and then runs block.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        ServerDegradedReporter(
            // 提交时才从 rootScope 取 ChannelAnomalyReporter
            submit = { evt -> scopeSnapshot.scopeRegistry.rootScope.get<ChannelAnomalyReporter>().submit(evt) },
            readLog = appSettings::getServerDegradedReportLog,
            writeLog = appSettings::putServerDegradedReportLog,
            networkFields = ipSwitchNetworkFields::collect,
            // 延迟执行:类型 (Long, () -> Unit) -> Unit
            schedule = { delayMs, block -> scope.launch { delay(delayMs); block() } },
        )
    }
    // Follows the same submit-at-call-time pattern, tagging events with TelemetryGate's default
    // app id.
    single<BootstrapHandoffSink> {
        val scopeSnapshot = getKoin()
        // Each sink builds its own IpSwitchReportNetworkFields from the same DeviceProvider and
        // AppSettings, rather than sharing one instance.
        val ipSwitchNetworkFields = IpSwitchReportNetworkFields(
            deviceProvider = get<DeviceProvider>(),
            appSettings = get<AppSettings>(),
        )
        BootstrapHandoffReporter(
            submit = { evt -> scopeSnapshot.scopeRegistry.rootScope.get<ChannelAnomalyReporter>().submit(evt) },
            appId = TelemetryGate.defaultAppId(),
            networkFields = ipSwitchNetworkFields::collect,
        )
    }
    single {
        val scopeSnapshot = getKoin()
        val ipSwitchNetworkFields = IpSwitchReportNetworkFields(
            deviceProvider = get<DeviceProvider>(),
            appSettings = get<AppSettings>(),
        )
        AdFirmBreakerReporter(
            submit = { evt -> scopeSnapshot.scopeRegistry.rootScope.get<ChannelAnomalyReporter>().submit(evt) },
            appId = TelemetryGate.defaultAppId(),
            networkFields = ipSwitchNetworkFields::collect,
        )
    }
    // Besides the persisted log, this reporter receives ::currentTimeMillis as its clock and uses
    // the default app id as its tenant.
    single<CompressReportSink> {
        val scopeSnapshot = getKoin()
        val appSettings = get<AppSettings>()
        val ipSwitchNetworkFields = IpSwitchReportNetworkFields(
            deviceProvider = get<DeviceProvider>(),
            appSettings = appSettings,
        )
        CompressReporter(
            submit = { evt -> scopeSnapshot.scopeRegistry.rootScope.get<ChannelAnomalyReporter>().submit(evt) },
            readLog = appSettings::getCompressReportLog,
            writeLog = appSettings::putCompressReportLog,
            tenant = TelemetryGate.defaultAppId(),
            networkFields = ipSwitchNetworkFields::collect,
            nowMs = ::currentTimeMillis,
        )
    }
    // 创建后立即启动
    single {
        // TelemetryGate and RiskEnvProbe are optional, but BehaviorTracker is required, so
        // resolving the driver also builds and starts the tracker.
        val driver = RiskEnvTelemetryDriver(
            telemetry = getOrNull<TelemetryGate>(),
            behaviorTracker = get<BehaviorTracker>(),
            riskEnvProbe = getOrNull<RiskEnvProbe>(),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
        driver.start()
        driver
    }
}
