/*
 * Builds the app's dependency graph and startup sequence on a KoinBoot. runMyukoApp creates one
 * KoinBootDSL and hands it, in a fixed order, to boot initializers, several property blocks, the
 * caller's initializer, a production log-level floor and the module and extender declarations.
 * Each of these only records into the DSL; nothing is started until koinBoot.run applies
 * appDeclaration at the end and returns the Koin instance. Because prodLogSeverityFloor reads
 * "kermit.severity" from that shared DSL, it must run after every step that can set it.
 * kermitSeverityWithProdFloor holds the floor rule as a plain function of a profile and a
 * configured value.
 */
package com.yy.myuko.application

import android.content.Context

import androidx.lifecycle.LifecycleOwner

import co.touchlab.kermit.Severity

import com.yy.myuko.api.secure.api

import com.yy.myuko.application.account.AccountCacheScopeExtender
import com.yy.myuko.application.advertising.AdvertisingInitExtender
import com.yy.myuko.application.advertising.TaskRewardAdPreloadExtender
import com.yy.myuko.application.auth.LegacyAuthExchangeExtender
import com.yy.myuko.application.benefit.BenefitProcessSyncExtender
import com.yy.myuko.application.bubbleskin.BubbleSkinPrefetchExtender
import com.yy.myuko.application.cache.AccountSnapshotPrewarmExtender
import com.yy.myuko.application.cache.CacheReconcileExtender
import com.yy.myuko.application.cache.LegacyImportExtender
import com.yy.myuko.application.cache.MediaLibraryMaintenanceExtender
import com.yy.myuko.application.calendar.CalendarPrefetchExtender
import com.yy.myuko.application.common.anticrackReportScopeQualifier
import com.yy.myuko.application.config.FallbackCoverPrefetchExtender
import com.yy.myuko.application.crash.CrashReportExtender
import com.yy.myuko.application.decoy.DecoyTrafficExtender
import com.yy.myuko.application.di.AddressingAttributesModules as addressingAttributesModules
import com.yy.myuko.application.di.AdvertisingModules as advertisingModules
import com.yy.myuko.application.di.AppModules as sharedAppModules
import com.yy.myuko.application.di.AuthModules as authModules
import com.yy.myuko.application.di.BehaviorModules as behaviorModules
import com.yy.myuko.application.di.BenefitModules as benefitModules
import com.yy.myuko.application.di.BubbleSkinModules as bubbleSkinModules
import com.yy.myuko.application.di.CacheModules as cacheModules
import com.yy.myuko.application.di.CalendarModules as calendarModules
import com.yy.myuko.application.di.CardRedeemModules as cardRedeemModules
import com.yy.myuko.application.di.CastModules as castModules
import com.yy.myuko.application.di.ChallengeModules as challengeModules
import com.yy.myuko.application.di.CoinModules as coinModules
import com.yy.myuko.application.di.CommentModules as commentModules
import com.yy.myuko.application.di.CrashModules as crashModules
import com.yy.myuko.application.di.DeviceModules as deviceModules
import com.yy.myuko.application.di.DownloadModules as downloadModules
import com.yy.myuko.application.di.EngagementModules as engagementModules
import com.yy.myuko.application.di.ExternalLinkModules as externalLinkModules
import com.yy.myuko.application.di.FavoriteModules as favoriteModules
import com.yy.myuko.application.di.FeedbackModules as feedbackModules
import com.yy.myuko.application.di.HomeModules as homeModules
import com.yy.myuko.application.di.LoginInterceptorModules as loginInterceptorModules
import com.yy.myuko.application.di.MediaLibraryModules as mediaLibraryModules
import com.yy.myuko.application.di.MembershipModules as membershipModules
import com.yy.myuko.application.di.NavigationModules as navigationModules
import com.yy.myuko.application.di.NoticeModules as noticeModules
import com.yy.myuko.application.di.NotificationModules as notificationModules
import com.yy.myuko.application.di.PcScanModules as pcScanModules
import com.yy.myuko.application.di.PlatformModules as platformModules
import com.yy.myuko.application.di.PlayerModules as playerModules
import com.yy.myuko.application.di.ProfileModules as profileFeatureModules
import com.yy.myuko.application.di.ReviewModules as reviewModules
import com.yy.myuko.application.di.SearchModules as searchModules
import com.yy.myuko.application.di.SecurityModules as securityModules
import com.yy.myuko.application.di.SettingModules as settingModules
import com.yy.myuko.application.di.SplashModules as splashModules
import com.yy.myuko.application.di.SubscriptionModules as subscriptionModules
import com.yy.myuko.application.di.welfareModules
import com.yy.myuko.application.diag.DiagExtender
import com.yy.myuko.application.download.DownloadRecoveryExtender
import com.yy.myuko.application.heartbeat.HeartbeatExtender
import com.yy.myuko.application.heartbeat.heartbeatProbeModule
import com.yy.myuko.application.image.ContentImageLoaderExtender
import com.yy.myuko.application.membership.MembershipPrefetchExtender
import com.yy.myuko.application.playback.PlaybackDiagnosticResendExtender
import com.yy.myuko.application.playhistory.PlayHistoryCloudSyncExtender
import com.yy.myuko.application.profile.profileModules
import com.yy.myuko.application.profile.profileProperties
import com.yy.myuko.application.rdic.RdicExtender
import com.yy.myuko.application.rdic.RdicFirstScreenGateExtender
import com.yy.myuko.application.risk.CapabilityExtender
import com.yy.myuko.application.risk.DynScriptRiskCollectorExtender
import com.yy.myuko.application.risk.RiskAttestationExtender
import com.yy.myuko.application.security.HwAttestationExtender
import com.yy.myuko.application.security.NegotiateTimingsExtender
import com.yy.myuko.application.security.SecurityAttestExtender
import com.yy.myuko.application.security.NativeSigProbeModule as nativeSigProbeModule
import com.yy.myuko.application.skins.SkinsRestoreExtender
import com.yy.myuko.application.splash.SplashPrefetchExtender
import com.yy.myuko.application.startup.LuaPrewarmExtender
import com.yy.myuko.application.startup.StartupIdle
import com.yy.myuko.application.startup.timed
import com.yy.myuko.application.telemetry.TelemetryExtender
import com.yy.myuko.application.welfare.WelfarePrefetchExtender
import com.yy.myuko.application.garlenex.AddressingEntryProbeExtender
import com.yy.myuko.application.garlenex.AddressingNetReviveExtender
import com.yy.myuko.application.garlenex.AddressingPrewarmExtender
import com.yy.myuko.application.garlenex.GarlenexTransportConfigExtender
import com.yy.myuko.business.hotplugBootInitializer
import com.yy.myuko.business.hotplug.util.getHotplugVersion
import com.yy.myuko.business.skins.di.SkinsModule as skinsModule
import com.yy.myuko.component.kermit.kermit
import com.yy.myuko.component.kermit.kermit_severity
import com.yy.myuko.component.kermit.resolveKermitSeverity
import com.yy.myuko.component.koin.app
import com.yy.myuko.component.koin.KoinBoot
import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.component.ktor.HttpClientConfigPriority
import com.yy.myuko.component.ktor.PrioritizedHttpClientConfigDeclaration
import com.yy.myuko.component.ktor.ktor
import com.yy.myuko.component.ktor.addressing.addressing
import com.yy.myuko.component.multiplatformsettings.multiplatformSettings
import com.yy.myuko.component.sentry.sentry
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.platform.MyukoProfile
import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.feature.deviceinfo.createDeviceProvider
import com.yy.myuko.feature.secure.Secure
import com.yy.myuko.feature.secure.onDemandSecure
import com.yy.myuko.generated.appBootInitializer
import com.yy.myuko.shared.data.advertising.AdRoutingBootInitializer as adRoutingBootInitializer
import com.yy.myuko.shared.data.network.garlenex.GarlenexHttpTransport
import com.yy.myuko.shared.data.network.garlenex.GarlenexTransportConfigController
import com.yy.myuko.shared.data.network.garlenex.garlenexTransportModule
import com.yy.myuko.shared.data.network.garlenex.garlenexTransportPlugin
import com.yy.myuko.shared.data.security.integrity.di.integrityInspectorPlatformModule
import com.yy.myuko.shared.data.security.integrity.di.securityAttestModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import org.koin.core.Koin
import org.koin.core.logger.Level
import org.koin.dsl.onClose

/**
 * Application configuration with properties.
 */
fun KoinBootDSL.properties(): Unit = properties {
    // Only the raceEnabled flag is set for the addressing component here; its other settings keep
    // whatever defaults that component has.
    addressing {
        raceEnabled = true
    }
    sentry {
        // Sentry debug output follows the build type, so release builds run Sentry with debug off.
        debug = MyukoBuildConfig.isDebug()
    }
    kermit {
        // This is only the starting level: in the prod profile prodLogSeverityFloor later raises
        // anything below Info back to Info, so Verbose never survives there.
        severity =
            if (MyukoBuildConfig.isDebug()) Severity.Verbose
            else Severity.Info
    }
    app {
        logger {
            level = Level.INFO
        }
    }
    multiplatformSettings {
        desktop {
            // The desktop settings store gets a per-build name, "com.yy.myuko.debug" or
            // "com.yy.myuko.release", so debug and release builds on one machine keep separate
            // settings.
            name = "com.yy.myuko" + if (MyukoBuildConfig.isDebug()) ".debug" else ".release"
        }
    }
    ktor {
        client {
            contentNegotiation {
                json {
                    // With kotlinx.serialization, coerceInputValues replaces a JSON null for a
                    // non-nullable property, or an unknown enum value, with the property's default
                    // instead of failing the decode.
                    coerceInputValues = true
                    // encodeDefaults writes properties even when they equal their default values,
                    // so outgoing JSON carries every field.
                    encodeDefaults = true
                }
            }
        }
    }
    api {
        security {
            appId = ""
            enabled = false
            signatureEnabled = true
            // 10_000L is 10 seconds; the same 10-second value is used for every timeout in this
            // api block.
            bootstrapTimeoutMs = 10_000L
        }
        appconfig {
            payload0 = ""
            payload1 = ""
            payload2 = ""
            payload3 = ""
            payloadV = ""
        }
        bootstrap {
            // 1_800_000 ms is 30 minutes.
            backgroundRefreshThresholdMs = 1_800_000L
        }
        deviceFingerprint {
            // The device fingerprint step has its own 10-second bootstrap timeout, separate from
            // the one under security.
            enabled = true
            bootstrapTimeoutMs = 10_000L
        }
        encryptionSdk {
            enabled = true
        }
        encryptedTransport {
            // With enabled false, the timeout and retry values below are still configured but sit
            // behind that flag.
            enabled = false
            sdkAwaitTimeoutMs = 10_000L
            retryOnDecryptFailure = false
            retryTimeoutMs = 10_000L
        }
        heartbeat {
            enabled = false
        }
        renegotiate {
            enabled = false
        }
        signRetry {
            // Sign retry keeps its own 10-second retryTimeoutMs alongside the flag.
            enabled = false
            retryTimeoutMs = 10_000L
        }
    }
}

/**
 * Application startup: init platform KoinBoot, and load modules.
 *
 * @param initializer apps' specific initializer.
 * @see KoinBoot
 */
fun runMyukoApp(initializer: KoinBootDSL.() -> Unit): Koin {
    // The boot and its DSL are created once per call; every step below records into this same
    // koinBootDSL.
    val koinBoot = KoinBoot()
    // koinBootDSL wraps koinBoot, and its appDeclaration is what koinBoot.run applies at the end.
    val koinBootDSL = KoinBootDSL(koinBoot)

    // 记录进入 Application 入口的时刻，供 StartupIdle 统计启动耗时。
    StartupIdle.markProcessStart()

    // 注册启动初始化器
    adRoutingBootInitializer.invoke(koinBootDSL)
    // Boot initializers get the DSL before any property block runs, so they see none of the
    // properties set below when they are invoked.
    appBootInitializer.invoke(koinBootDSL)
    // hotplugBootInitializer is the last initializer, after the ad-routing and generated app
    // initializers.
    hotplugBootInitializer.invoke(koinBootDSL)

    // 自动配置 - 库、Koin、业务
    koinBootDSL.properties()
    // Profile properties are applied after the library defaults in properties() and before the
    // build-config values in envProperties().
    koinBootDSL.profileProperties()
    // envProperties copies MyukoBuildConfig.properties into the DSL after the profile properties.
    koinBootDSL.envProperties()

    // 业务特定配置 - 业务应用
    initializer.invoke(koinBootDSL)

    // Must come after initializer.invoke: a severity the app sets there is read back here and
    // floored, whereas running this earlier would let the app lower the prod level again.
    koinBootDSL.prodLogSeverityFloor()

    // 业务模块配置 - 业务应用
    koinBootDSL.appModules()

    // 库模块配置 - 库
    koinBootDSL.profileModules()

    // Only here are the recorded properties, modules and extenders applied; the returned Koin is
    // the started container.
    return koinBoot.run(koinBootDSL.appDeclaration).koin
}

/**
 * 生产环境下，为已配置的 Kermit 日志级别套用生产下限。
 */
private fun KoinBootDSL.prodLogSeverityFloor(): Unit = properties {
    // Outside prod the block sets nothing, so the severity stays exactly as configured.
    if (MyukoBuildConfig.profile.isProd()) {
        // Reads the current "kermit.severity" value from the DSL and writes back the floored
        // result, e.g. a configured Debug becomes Info in prod.
        kermit_severity = kermitSeverityWithProdFloor(
            MyukoBuildConfig.profile,
            get("kermit.severity")
        )
    }
}

/**
 * The severity to log at: the configured one (a [Severity] or its name), raised to at least
 * [Severity.Info] in the prod profile.
 */
internal fun kermitSeverityWithProdFloor(profile: MyukoProfile, configured: Any?): Severity {
    // resolveKermitSeverity turns the raw configured value, which may be a Severity or its name,
    // into a Severity.
    val severity = resolveKermitSeverity(configured)
    // maxOf uses Kermit's enum order Verbose < Debug < Info < Warn < Error < Assert: in prod
    // Verbose or Debug become Info while Warn stays Warn; outside prod any value, e.g. Debug, is
    // returned unchanged.
    return if (profile.isProd()) maxOf(severity, Severity.Info) else severity
}

/**
 * Koin 环境配置：用 BuildConfig 属性定义 Koin 配置。
 */
private fun KoinBootDSL.envProperties(): Unit = properties(MyukoBuildConfig.properties)

/**
 * Shared business app modules, startup extenders and feature modules.
 */
private fun KoinBootDSL.appModules() {
    // These modules are passed as ready-made Koin modules, unlike the feature functions at the
    // end, which add their own declarations.
    modules(
        // 皮肤模块
        skinsModule,
        garlenexTransportModule,
        securityAttestModule,
        integrityInspectorPlatformModule,
        nativeSigProbeModule,
    )
    // heartbeatProbeModule goes in its own modules call. In the extenders list that follows, each
    // extender is wrapped by timed with its class name as label, so its startup cost is recorded
    // under that name.
    modules(heartbeatProbeModule)

    // 启动扩展，每个都带耗时统计
    extenders(
        CrashReportExtender().timed("CrashReportExtender"),
        AddressingPrewarmExtender().timed("AddressingPrewarmExtender"),
        AccountSnapshotPrewarmExtender().timed("AccountSnapshotPrewarmExtender"),
        ContentImageLoaderExtender().timed("ContentImageLoaderExtender"),
        RdicFirstScreenGateExtender().timed("RdicFirstScreenGateExtender"),
        LegacyAuthExchangeExtender().timed("LegacyAuthExchangeExtender"),
        AccountCacheScopeExtender().timed("AccountCacheScopeExtender"),
        HeartbeatExtender().timed("HeartbeatExtender"),
        DownloadRecoveryExtender().timed("DownloadRecoveryExtender"),
        CacheReconcileExtender().timed("CacheReconcileExtender"),
        AdvertisingInitExtender().timed("AdvertisingInitExtender"),
        TaskRewardAdPreloadExtender().timed("TaskRewardAdPreloadExtender"),
        MembershipPrefetchExtender().timed("MembershipPrefetchExtender"),
        BenefitProcessSyncExtender().timed("BenefitProcessSyncExtender"),
        FallbackCoverPrefetchExtender().timed("FallbackCoverPrefetchExtender"),
        BubbleSkinPrefetchExtender().timed("BubbleSkinPrefetchExtender"),
        CalendarPrefetchExtender().timed("CalendarPrefetchExtender"),
        WelfarePrefetchExtender().timed("WelfarePrefetchExtender"),
        SkinsRestoreExtender().timed("SkinsRestoreExtender"),
        SplashPrefetchExtender().timed("SplashPrefetchExtender"),
        GarlenexTransportConfigExtender().timed("GarlenexTransportConfigExtender"),
        AddressingNetReviveExtender().timed("AddressingNetReviveExtender"),
        AddressingEntryProbeExtender().timed("AddressingEntryProbeExtender"),
        LegacyImportExtender().timed("LegacyImportExtender"),
        MediaLibraryMaintenanceExtender().timed("MediaLibraryMaintenanceExtender"),
        RdicExtender().timed("RdicExtender"),
        RiskAttestationExtender().timed("RiskAttestationExtender"),
        SecurityAttestExtender().timed("SecurityAttestExtender"),
        HwAttestationExtender().timed("HwAttestationExtender"),
        NegotiateTimingsExtender().timed("NegotiateTimingsExtender"),
        DynScriptRiskCollectorExtender().timed("DynScriptRiskCollectorExtender"),
        CapabilityExtender().timed("CapabilityExtender"),
        // telemetry
        TelemetryExtender().timed("TelemetryExtender"),
        DiagExtender().timed("DiagExtender"),
        DecoyTrafficExtender().timed("DecoyTrafficExtender"),
        LuaPrewarmExtender().timed("LuaPrewarmExtender"),
        PlayHistoryCloudSyncExtender().timed("PlayHistoryCloudSyncExtender"),
        PlaybackDiagnosticResendExtender().timed("PlaybackDiagnosticResendExtender"),
    )

    // Definitions built in place from platform objects; DeviceProvider and Secure need an Android
    // Context to be declared elsewhere in the graph, or their first resolution fails.
    module {
        // 为 HTTP 客户端安装 Garlenex 传输插件
        factory<PrioritizedHttpClientConfigDeclaration> {
            // Resolved when the factory runs, not inside the install block, so the plugin config
            // captures these instances. get fails if no GarlenexTransportConfigController is
            // declared.
            val controller = get<GarlenexTransportConfigController>()
            // getOrNull makes GarlenexHttpTransport optional. Without it the plugin is still
            // installed, with a null secureTransport.
            val transport = getOrNull<GarlenexHttpTransport>()
            // Each resolution of this factory yields a new declaration at Standard priority, so
            // the HTTP client configuration can place the Garlenex plugin among other prioritized
            // declarations.
            PrioritizedHttpClientConfigDeclaration(HttpClientConfigPriority.Standard) {
                // The plugin receives the controller and the possibly null transport resolved by
                // the factory above.
                install(garlenexTransportPlugin) {
                    configController = controller
                    secureTransport = transport
                }
            }
        }
        // The platform lifecycle owner is exposed under the LifecycleOwner type, so consumers ask
        // for the interface instead of the platform object.
        single<LifecycleOwner> { platformLifecycleOwner }
        // Created once, on first request: the Context is resolved then, and the hotplug version is
        // read from it at that moment and passed to createDeviceProvider.
        single<DeviceProvider> {
            val context = get<Context>()
            createDeviceProvider(context, getHotplugVersion(context))
        }
        // onDemandSecure is called only when Secure is first requested, not when the module is
        // declared.
        single<Secure> { onDemandSecure(get<Context>()) }
        // The scope under anticrackReportScopeQualifier uses a SupervisorJob, so one failed child
        // coroutine does not cancel its siblings, and Dispatchers.IO for blocking work.
        single<CoroutineScope>(anticrackReportScopeQualifier) {
            CoroutineScope(SupervisorJob() + Dispatchers.IO)
        } onClose { scope -> scope?.cancel() }
    }

    // Each feature function adds its own declarations to the same DSL; the shared app modules come
    // first, and the rest follow in the order listed down to externalLinkModules.
    sharedAppModules()
    addressingAttributesModules()
    platformModules()
    authModules()
    homeModules()
    playerModules()
    castModules()
    splashModules()
    noticeModules()
    searchModules()
    calendarModules()
    challengeModules()
    loginInterceptorModules()
    navigationModules()
    downloadModules()
    mediaLibraryModules()
    cacheModules()
    welfareModules()
    benefitModules()
    membershipModules()
    bubbleSkinModules()
    profileFeatureModules()
    coinModules()
    deviceModules()
    crashModules()
    behaviorModules()
    commentModules()
    reviewModules()
    favoriteModules()
    engagementModules()
    subscriptionModules()
    settingModules()
    notificationModules()
    feedbackModules()
    cardRedeemModules()
    pcScanModules()
    advertisingModules()
    securityModules()
    externalLinkModules()
}
