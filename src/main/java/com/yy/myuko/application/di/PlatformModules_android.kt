/*
 * Assembles the Android platform setup as a lambda on KoinBootDSL, run in three steps: it installs
 * the PiP icon resolver, registers the startup extenders (each wrapped by timed with a label), and
 * declares a module of platform bindings. Inside the module, the MediampPlayer factory resolves
 * the PlayerEngineGate singleton. That gate is built from ClientConfigApi, build properties and
 * the EnginePreferenceStore singleton. Koin creates each binding only when it is first requested,
 * so the order of the declarations does not decide the order of construction.
 */
package com.yy.myuko.application.di

import android.app.Application
import android.content.Context
import com.yy.myuko.application.R
import com.yy.myuko.application.advertising.AdHostTrackingExtender
import com.yy.myuko.application.cast.CastForegroundService
import com.yy.myuko.application.cast.CastSystemControlsExtender
import com.yy.myuko.application.download.DownloadForegroundExtender
import com.yy.myuko.application.download.DownloadForegroundService
import com.yy.myuko.application.follow.FollowUpdateExtender
import com.yy.myuko.application.image.ImageDisguiseExtender
import com.yy.myuko.application.lifecycle.AppVisibilityExtender
import com.yy.myuko.application.lifecycle.ForegroundHostActivityExtender
import com.yy.myuko.application.lifecycle.P2pHostExtender
import com.yy.myuko.application.perf.AndroidPlayerEngineWarmup
import com.yy.myuko.application.perf.PerfSampleExtender
import com.yy.myuko.application.perf.PlayerNetworkWatchPrewarmExtender
import com.yy.myuko.application.push.PushExtender
import com.yy.myuko.application.risk.AndroidAdRenderProofSigner
import com.yy.myuko.application.risk.AndroidAdRenderSignalSource
import com.yy.myuko.application.risk.AndroidDnsEnvPort
import com.yy.myuko.application.scan.ScanEntryExtender
import com.yy.myuko.application.startup.timed
import com.yy.myuko.business.videodownload.legacy.AndroidLegacyDownloadSource
import com.yy.myuko.business.videodownload.legacy.LegacyDownloadSource
import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.system.network.NetworkReachability
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.feature.riskcollector.binding.NativeCapabilitySoBridge
import com.yy.myuko.feature.riskcollector.capability.DnsEnvPort
import com.yy.myuko.feature.riskcollector.capability.SoCapabilityBridge
import com.yy.myuko.feature.videoplayer.player.AndroidEnginePreferenceStore
import com.yy.myuko.feature.videoplayer.player.EnginePreferenceStore
import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer
import com.yy.myuko.feature.videoplayer.player.PlayerEngineGate
import com.yy.myuko.feature.videoplayer.player.releaseGarlenexKernelOnConstructionFailure
import com.yy.myuko.feature.videoplayer.ui.pip.PipActionIconKey
import com.yy.myuko.feature.videoplayer.ui.pip.PipIconResolverRegistry
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.data.network.report.ForegroundServiceProbe
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProofSigner
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderSignalSource
import com.yy.myuko.shared.domain.playback.PlayerEngineWarmup
import kotlin.coroutines.CoroutineContext
import org.openani.mediamp.MediampPlayer

/**
 * Android 平台 Koin platform 模块：安装 PiP 图标解析器、注册启动扩展器并提供平台相关绑定。
 */
public val PlatformModules: KoinBootDSL.() -> Unit = {
    installPipIconResolver()
    extenders(
        timed(ForegroundHostActivityExtender(), "ForegroundHostActivityExtender"),
        timed(AppVisibilityExtender(), "AppVisibilityExtender"),
        timed(PerfSampleExtender(), "PerfSample"),
        timed(PlayerNetworkWatchPrewarmExtender(), "PlayerNetworkWatchPrewarm"),
        timed(P2pHostExtender(), "P2pHostExtender"),
        timed(DownloadForegroundExtender(), "DownloadForegroundExtender"),
        timed(CastSystemControlsExtender(), "CastSystemControlsExtender"),
        timed(AdHostTrackingExtender(), "AdHostTrackingExtender"),
        timed(ImageDisguiseExtender(), "ImageDisguiseExtender"),
        timed(PushExtender(), "PushExtender"),
        timed(FollowUpdateExtender(), "FollowUpdateExtender"),
        timed(ScanEntryExtender(), "ScanEntryExtender"),
    )
    module {
        // 前台服务运行态探活名单：下载/投屏前台服务在此注入。
        single<ForegroundServiceProbe> {
            // Each provider is a lambda that reads isRunning.value when the probe invokes it, so
            // the probe sees each service's current state rather than the value from when this
            // singleton was built.
            ForegroundServiceProbe(
                providers = listOf(
                    { DownloadForegroundService.isRunning.value },
                    { CastForegroundService.isRunning.value },
                ),
            )
        }
        // 引擎偏好持久化存储（单例）。
        single<EnginePreferenceStore> { AndroidEnginePreferenceStore(get()) }
        // 单例门控：远端配置经 ClientConfigApi 解析，解析失败时为 null；
        // appId 缺失或为空时回落 "unknown"。
        single<PlayerEngineGate> {
            // Both appConfigsProvider and appId are functions, so the config resolve and the
            // property lookup run when the gate calls them, not when the singleton is created; for
            // example, an appId of "  " fails isNotBlank, takeIf yields null, and the result is
            // "unknown".
            PlayerEngineGate(
                appConfigsProvider = {
                    get<ClientConfigApi>().resolve().getOrNull()?.configs
                },
                appId = {
                    MyukoBuildConfig.properties["api.security.appId"]
                        ?.takeIf { it.isNotBlank() } ?: "unknown"
                },
                preferenceStore = get(),
            )
        }
        // As a factory, this builds a new player on every request, and the caller must pass a
        // CoroutineContext as the first injection parameter, for example get<MediampPlayer> {
        // parametersOf(ctx) }. The gate is resolved once per player, outside the per-setting
        // lambdas.
        factory<MediampPlayer> { (parentContext: CoroutineContext) ->
            val gate = get<PlayerEngineGate>()
            // 每个 lambda 在调用时读取门控最新值；构造失败时释放已创建的 kernel。
            releaseGarlenexKernelOnConstructionFailure {
                // Only context and parentCoroutineContext are fixed values; every other argument
                // is a function. The DeviceProvider lookup sits inside runCatching, so a missing
                // binding falls back the same way as a failing deviceId read.
                MyukoGarlenexMediampPlayer(
            context = get(),
            parentCoroutineContext = parentContext,
            enginePreference = { gate.currentPreferredEngine() },
            forceMedia3ForUhd = { gate.isMedia3ForcedForUhd() },
            byterangeRouteMedia3 = { gate.isByterangeRouteMedia3Enabled() },
            softwareSpeedEnabled = { gate.isSoftwareSpeedEnabled() },
            softwareSpeedAlgo = { gate.softwareSpeedAlgo() },
            directOutEnabled = { gate.isDirectOutEnabled() },
            directOutDenyRules = { gate.directOutDenyRules() },
            directOutAllowModels = { gate.directOutAllowModels() },
            directOutAllowSocs = { gate.directOutAllowSocs() },
            directOutDefault = { gate.directOutDefault() },
            directOutRolloutPct = { gate.directOutRolloutPct() },
            directOutDeviceId = {
                // 取 deviceId 失败时回落为空串。
                runCatching { get<DeviceProvider>().deviceId }.getOrDefault("")
            },
            directOutWatchdogMs = { gate.directOutWatchdogMs() },
            glPauseEnabled = { gate.isGlPauseEnabled() },
            narrowbandGuard = { gate.isNarrowbandGuardEnabled() },
            adaptiveEnabled = { gate.isAdaptiveEnabled() },
            segmentStallThresholds = { gate.segmentStallThresholds() },
            // 网络断开判定：未注册 NetworkReachability 时 getOrNull=null → false（视为在线）。
            networkDefinitelyOffline = { getOrNull<NetworkReachability>()?.isOnline()?.not() == true },
                )
            }
        }
        // Warmup, the legacy download source, the DNS port and the capability bridge are single
        // bindings, so each is built once and then shared by every consumer.
        single<PlayerEngineWarmup> { AndroidPlayerEngineWarmup() }
        // AndroidLegacyDownloadSource takes its one dependency from the graph, with the type
        // inferred from its constructor.
        single<LegacyDownloadSource> { AndroidLegacyDownloadSource(get()) }
        single<DnsEnvPort> { AndroidDnsEnvPort(get()) }
        // NativeCapabilitySoBridge is built with no arguments and is exposed only through the
        // SoCapabilityBridge type.
        single<SoCapabilityBridge> { NativeCapabilitySoBridge() }
        // 网络可达性：寻址组件未开启时由宿主提供（视频详情、播放历史、错误文案读它）。
        single { NetworkReachability(get<Context>()) }
        // 广告渲染信号源需要 Application 上下文。
        single<AdRenderSignalSource> { AndroidAdRenderSignalSource(get<Context>().applicationContext as Application) }
        // The signer takes no injected dependencies, unlike the signal source above, which needs
        // an Application.
        single<AdRenderProofSigner> { AndroidAdRenderProofSigner() }
    }
}


/**
 * Registers a function that maps each PiP action key to a drawable resource id. PlatformModules
 * calls it first, before any extenders are registered.
 */
private fun installPipIconResolver() {
    // The when is the lambda's result and has no else branch, so it must cover every key; adding a
    // new PipActionIconKey stops compilation here until the new key is mapped.
    PipIconResolverRegistry.install { key ->
        when (key) {
            // Rewind and FastForward use the 10-second step icons, one in each direction.
            PipActionIconKey.Rewind -> R.drawable.ic_rollback_10s
            PipActionIconKey.Play -> R.drawable.ic_play
            PipActionIconKey.Pause -> R.drawable.ic_pause
            PipActionIconKey.FastForward -> R.drawable.ic_fast_forward_10s
            // Close maps to the generic close icon, not to a PiP-specific drawable.
            PipActionIconKey.Close -> R.drawable.ic_close
        }
    }
}
