/*
 * Registers the API networking stack in Koin. It provides HttpClient configuration blocks keyed by
 * qualifiers, plus the bootstrap, encryption, device-fingerprint, heartbeat and renegotiation
 * singletons those blocks depend on. Properties are settled first, and the resulting properties2
 * decides which definitions exist at all. The validator, auth and global-interceptor blocks are
 * always declared; everything else requires security to be enabled, and then each feature has its
 * own flag. Most components read BootstrapManager's state, config or refresh flow.
 * EncryptionSDKManager receives those flows together with a rotation lambda that negotiates
 * through NegotiateClient, and many dependencies are resolved inside lambdas at use rather than at
 * definition time.
 */
package com.yy.myuko.api

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.yy.myuko.api.heartbeat.ApiKeyVersionInterceptor
import com.yy.myuko.api.heartbeat.HeartbeatAbiOnce
import com.yy.myuko.api.heartbeat.HeartbeatAuthTokenProvider
import com.yy.myuko.api.heartbeat.HeartbeatClient
import com.yy.myuko.api.heartbeat.HeartbeatJitter
import com.yy.myuko.api.heartbeat.HeartbeatProber
import com.yy.myuko.api.heartbeat.HeartbeatScheduler
import com.yy.myuko.api.heartbeat.HeartbeatSkipGate
import com.yy.myuko.api.heartbeat.PlatformHeartbeatDeviceFields
import com.yy.myuko.api.heartbeat.ProbeTickReport
import com.yy.myuko.api.heartbeat.ReplyVersionWatch
import com.yy.myuko.api.heartbeat.heartbeatMergeActive
import com.yy.myuko.api.heartbeat.heartbeatProbeActive
import com.yy.myuko.api.heartbeat.heartbeatRotateActive
import com.yy.myuko.api.heartbeat.installReplyTap
import com.yy.myuko.api.heartbeat.probe.HeartbeatProbeVerifier
import com.yy.myuko.api.heartbeat.probe.ProbeServerClock
import com.yy.myuko.api.heartbeat.probe.ProbeSignatureVerifier
import com.yy.myuko.api.heartbeat.probe.ProbeTransport
import com.yy.myuko.api.heartbeat.probe.RdicProbeTransport
import com.yy.myuko.api.heartbeat.probe.ServerDegradedSink
import com.yy.myuko.api.heartbeat.probe.serverDegradedObserver
import com.yy.myuko.api.interceptor.ApiExceptionHandler
import com.yy.myuko.api.interceptor.GlobalInterceptorPlugin
import com.yy.myuko.api.logging.ApiHttpLogging
import com.yy.myuko.api.response.ApiValidatorConfig
import com.yy.myuko.api.response.installApiAuth
import com.yy.myuko.api.response.installApiValidator
import com.yy.myuko.api.secure.ApiProperties
import com.yy.myuko.api.secure.ApiSecurity
import com.yy.myuko.api.secure.bootstrap.BootstrapClient
import com.yy.myuko.api.secure.bootstrap.BootstrapConfig
import com.yy.myuko.api.secure.bootstrap.BootstrapCoreHandoff
import com.yy.myuko.api.secure.bootstrap.BootstrapDecoder
import com.yy.myuko.api.secure.bootstrap.BootstrapHandoffSink
import com.yy.myuko.api.secure.bootstrap.BootstrapHandoffSwitch
import com.yy.myuko.api.secure.bootstrap.BootstrapImage
import com.yy.myuko.api.secure.bootstrap.BootstrapInitializer
import com.yy.myuko.api.secure.bootstrap.BootstrapManager
import com.yy.myuko.api.secure.bootstrap.BootstrapRefresh
import com.yy.myuko.api.secure.bootstrap.CoreProbeReply
import com.yy.myuko.api.secure.bootstrap.awaitSoReady
import com.yy.myuko.api.secure.encryption.ApiEncryptedTransport
import com.yy.myuko.api.secure.encryption.CompressReportSink
import com.yy.myuko.api.secure.encryption.EncryptionSDKManager
import com.yy.myuko.api.secure.encryption.NegotiateClient
import com.yy.myuko.api.secure.encryption.NegotiateDirectPolicy
import com.yy.myuko.api.secure.encryption.NegotiateTimings
import com.yy.myuko.api.secure.encryption.RenegotiateScheduler
import com.yy.myuko.api.secure.encryption.ResponseCompressionPolicy
import com.yy.myuko.api.secure.encryption.SdkRotation
import com.yy.myuko.api.secure.encryption.SecondaryDecryptPath
import com.yy.myuko.api.secure.fingerprint.ApiDeviceFingerprint
import com.yy.myuko.api.secure.internal.AppConfigBytes
import com.yy.myuko.api.secure.internal.NativeAssembledAppConfigBytes
import com.yy.myuko.api.secure.lifecycle.BootstrapBackgroundRefresher
import com.yy.myuko.api.secure.sign.ApiSignRetryPlugin
import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import com.yy.myuko.component.koin.configuration.KoinBootQualifiers
import com.yy.myuko.component.koin.configuration.koinAutoConfiguration
import com.yy.myuko.component.koin.configuration.missInstances
import com.yy.myuko.component.koin.configuration.propertyInstance
import com.yy.myuko.component.ktor.addressing.MmtlsLoopbackState
import com.yy.myuko.component.ktor.addressing.RealProbeDecision
import com.yy.myuko.component.ktor.addressing.rdic.CoreDecompressSupport
import com.yy.myuko.component.ktor.addressing.rdic.RdicAppVisibility
import com.yy.myuko.component.ktor.addressing.rdic.RdicDecompressRecovery
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.component.ktor.addressing.rdic.RdicReplyTap
import com.yy.myuko.component.ktor.addressing.rdic.probeCoreDecompressSupport
import com.yy.myuko.component.ktor.ktorJsonQualifier
import com.yy.myuko.core.platform.DebugHeartbeat
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.system.network.NetworkReachability
import com.yy.myuko.feature.devicefingerprint.DeviceContextBuilder
import com.yy.myuko.feature.devicefingerprint.DeviceFingerprintComposer
import com.yy.myuko.feature.devicefingerprint.DeviceFingerprintSigner
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.feature.encryptionsdk.EncryptionSDK
import com.yy.myuko.feature.encryptionsdk.ResponseCompressionCapability
import com.yy.myuko.feature.encryptionsdk.newForDevice
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.auth.AuthProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier._q
import org.koin.core.scope.Scope

/**
 * Effective properties are computed once when this configuration block runs, and every definition
 * below captures them through properties2 rather than reading them again.
 */
val KtorApiAutoConfiguration: KoinAutoConfiguration = koinAutoConfiguration("KtorApi") {
    // When no ApiProperties instance is registered, the defaults from ApiProperties() apply.
    val properties = propertyInstance<ApiProperties>() ?: ApiProperties()

    // 未配置 appId 时回落到构建期注入的属性
    val buildCfg = MyukoBuildConfig.properties
    // The build-time override applies only when the configured appId is blank and the build config
    // has a non-blank api.security.appId. In that case appId, enabled and the five appconfig
    // payloads come from build config where present. Example: configured appId "", build appId
    // "abc" and no api.security.enabled key give appId "abc" and keep the configured enabled flag.
    // A non-blank configured appId ignores every build key, payloads included.
    val properties2 = if (
        properties.security.appId.isBlank() &&
        !buildCfg["api.security.appId"].isNullOrBlank()
    ) {
        // enabled goes through String.toBoolean, so any build value other than a case-insensitive
        // "true" turns security off. Each payload key missing from build config keeps its
        // configured payload.
        properties.copy(
            security = properties.security.copy(
                appId = buildCfg["api.security.appId"] ?: "",
                enabled = buildCfg["api.security.enabled"]?.toBoolean()
                    ?: properties.security.enabled,
            ),
            appconfig = properties.appconfig.copy(
                payload0 = buildCfg["api.appconfig.payload0"] ?: properties.appconfig.payload0,
                payload1 = buildCfg["api.appconfig.payload1"] ?: properties.appconfig.payload1,
                payload2 = buildCfg["api.appconfig.payload2"] ?: properties.appconfig.payload2,
                payload3 = buildCfg["api.appconfig.payload3"] ?: properties.appconfig.payload3,
                payloadV = buildCfg["api.appconfig.payloadV"] ?: properties.appconfig.payloadV,
            ),
        )
    } else {
        properties
    }

    module {
        // Declared only when no ApiValidatorConfig definition exists yet, so another configuration
        // may supply its own; the default one wraps the Ktor JSON instance.
        if (missInstances(TypeQualifier(ApiValidatorConfig::class))) {
            single<ApiValidatorConfig> {
                ApiValidatorConfig(get<Json>(KoinBootQualifiers.ktorJsonQualifier))
            }
        }

        // Each plugin factory yields a configuration block, not a plugin. The get calls inside the
        // block resolve against this Koin scope when the block is applied to an HttpClientConfig,
        // not when the factory creates the block.
        factory<HttpClientConfig<*>.() -> Unit>(KoinBootQualifiers.apiResponsePlugin) {
            {
                installApiValidator(get<ApiValidatorConfig>())
            }
        }
        factory<HttpClientConfig<*>.() -> Unit>(KoinBootQualifiers.apiAuthPlugin) {
            {
                // All registered AuthProvider instances are collected at the moment the block
                // runs. With none registered, an empty list is passed.
                installApiAuth(getAll<AuthProvider>())
            }
        }
        factory<HttpClientConfig<*>.() -> Unit>(KoinBootQualifiers.globalInterceptorPlugin) {
            {
                install(GlobalInterceptorPlugin) {
                    // handlerProvider re-reads every ApiExceptionHandler from Koin on each
                    // invocation, so the handler set is looked up fresh each time rather than
                    // fixed at install.
                    handlerProvider = { getAll<ApiExceptionHandler>() }
                }
            }
        }

        // 安全未启用时不再注册后续组件
        if (!properties2.security.enabled) return@module

        // The security plugin receives BootstrapManager both directly and through its state flow.
        // encryptionSDKManager is set only when encryptedTransport is enabled, and it resolves a
        // definition that this module declares only under encryptionSdk.enabled.
        factory<HttpClientConfig<*>.() -> Unit>(KoinBootQualifiers.apiSecurityPlugin) {
            {
                install(ApiSecurity) {
                    appId = properties2.security.appId
                    enabled = properties2.security.enabled
                    signatureEnabled = properties2.security.signatureEnabled
                    bootstrapTimeoutMs = properties2.security.bootstrapTimeoutMs
                    deviceProvider = get<DeviceProvider>()
                    bootstrapStateFlow = get<BootstrapManager>().state
                    bootstrapManager = get<BootstrapManager>()
                    encryptionSDKManager = if (properties2.encryptedTransport.enabled) {
                        get<EncryptionSDKManager>()
                    } else null
                }
            }
        }

        // The five appconfig strings are passed through unchanged in declaration order, payload0
        // to payload3 and then payloadV.
        single<AppConfigBytes> {
            NativeAssembledAppConfigBytes(
                properties2.appconfig.payload0,
                properties2.appconfig.payload1,
                properties2.appconfig.payload2,
                properties2.appconfig.payload3,
                properties2.appconfig.payloadV,
            )
        }
        // HttpClient is handed over as a lambda, so it is resolved only when the bootstrap client
        // first calls it. The clock lambda is likewise read on each call.
        single<BootstrapClient> {
            BootstrapClient(
                { get<HttpClient>() },
                properties2.security.appId,
                { currentTimeMillis() },
            )
        }
        single<BootstrapDecoder> {
            BootstrapDecoder(get<Json>(KoinBootQualifiers.ktorJsonQualifier))
        }
        // This single BootstrapManager is shared by the security, fingerprint, encryption,
        // heartbeat, renegotiation and sign-retry definitions below.
        single<BootstrapManager> {
            BootstrapManager(
                get<AppConfigBytes>(),
                properties2.security.appId,
                get<BootstrapClient>(),
                get<BootstrapDecoder>(),
                { currentTimeMillis() },
            )
        }
        // There is one shared switch. The core handoff reads its enabled property through a bound
        // reference, so the value current at each check is used.
        single<BootstrapHandoffSwitch> {
            BootstrapHandoffSwitch()
        }
        single<BootstrapInitializer> {
            val bsm = get<BootstrapManager>()
            // selfFetch comes straight from properties. The two optional hooks below exist only
            // when an RdicInvoker is registered.
            val selfFetch = properties2.bootstrap.selfFetch
            // 有 rdic 时:core 处于休眠则把 bootstrap 结果移交给 core
            val handoffInvoker = getOrNull<RdicInvoker>()
            // With an RdicInvoker present, each bootstrap image goes to
            // BootstrapCoreHandoff.handOffIfDormant. HttpClient and BootstrapHandoffSink are
            // looked up through the captured Koin instance at call time, and a missing sink yields
            // null rather than an error.
            val updateHandler: (suspend (BootstrapImage) -> Unit)? = if (handoffInvoker != null) {
                val koin = getKoin()
                val handoffSwitch = get<BootstrapHandoffSwitch>()
                val coreHandoff = BootstrapCoreHandoff(
                    { koin.get<HttpClient>() },
                    properties2.security.appId,
                    { MmtlsLoopbackState.isActive() },
                    {
                        // The core probe sends topic ui.version with an empty JSON object and
                        // wraps the reply's status and body for the handoff.
                        val response = handoffInvoker.probeOnce("ui.version", "{}")
                        CoreProbeReply(response.status, response.body)
                    },
                    handoffSwitch::enabled,
                    { koin.getOrNull<BootstrapHandoffSink>() },
                )
                val handler: suspend (BootstrapImage) -> Unit = { image -> coreHandoff.handOffIfDormant(image) }
                handler
            } else {
                null
            }
            // soReadyGate waits through awaitSoReady. A probe counts as ready whenever probeOnce
            // returns without throwing; the reply status and body are not examined here.
            val soReadyInvoker = getOrNull<RdicInvoker>()
            val soReadyGate: (suspend () -> Boolean)? = if (soReadyInvoker != null) {
                {
                    awaitSoReady {
                        runCatching { soReadyInvoker.probeOnce("ui.version", "{}") }.isSuccess
                    }
                }
            } else {
                null
            }
            // Without an RdicInvoker, both awaitSoReady and updateHandler are null.
            BootstrapInitializer(
                bsm,
                selfFetch = selfFetch,
                awaitSoReady = soReadyGate,
                updateHandler = updateHandler,
            )
        }

        // The fingerprint definitions and plugin are declared only when deviceFingerprint is
        // enabled, so inside this block the plugin's enabled flag is always true.
        if (properties2.deviceFingerprint.enabled) {
            single<DeviceContextBuilder> {
                DeviceContextBuilder(
                    get<DeviceProvider>(),
                    properties2.deviceFingerprint.specialEdition,
                )
            }
            single<DeviceFingerprintSigner> {
                DeviceFingerprintSigner()
            }
            single<DeviceFingerprintComposer> {
                DeviceFingerprintComposer(
                    get<DeviceContextBuilder>(),
                    get<DeviceFingerprintSigner>(),
                    get<DeviceProvider>(),
                    { currentTimeMillis() },
                )
            }
            // Like the security plugin, this one resolves EncryptionSDKManager only when
            // encryptedTransport is enabled.
            factory<HttpClientConfig<*>.() -> Unit>(KoinBootQualifiers.apiDeviceFingerprintPlugin) {
                {
                    install(ApiDeviceFingerprint) {
                        enabled = properties2.deviceFingerprint.enabled
                        bootstrapTimeoutMs = properties2.deviceFingerprint.bootstrapTimeoutMs
                        composer = get<DeviceFingerprintComposer>()
                        bootstrapStateFlow = get<BootstrapManager>().state
                        bootstrapManager = get<BootstrapManager>()
                        encryptionSDKManager = if (properties2.encryptedTransport.enabled) {
                            get<EncryptionSDKManager>()
                        } else null
                    }
                }
            }
        }

        // The compression policy, decompress recovery, negotiation and SDK manager are declared
        // only here. The renegotiation and encrypted-transport definitions below, and sign-retry
        // with encrypted transport on, resolve EncryptionSDKManager from this block.
        if (properties2.encryptionSdk.enabled) {
            single<ResponseCompressionPolicy> {
                // The policy evaluates secondaryPath as a lambda. Without an RdicInvoker it is
                // Absent. Otherwise probeCoreDecompressSupport maps NoCore to Absent, Unsupported
                // to Unsupported, and Supported to a capability carrying deflate, zstd and the
                // dictionary ids. reportSink is looked up on each call and may be null.
                val policy = ResponseCompressionPolicy(
                    properties2.encryptedTransport.compressResponse,
                    secondaryPath = {
                        if (getOrNull<RdicInvoker>() == null) {
                            SecondaryDecryptPath.Absent
                        } else {
                            when (val support = probeCoreDecompressSupport()) {
                                CoreDecompressSupport.NoCore -> SecondaryDecryptPath.Absent
                                CoreDecompressSupport.Unsupported -> SecondaryDecryptPath.Unsupported
                                is CoreDecompressSupport.Supported -> SecondaryDecryptPath.Supported(
                                    ResponseCompressionCapability(
                                        support.deflate,
                                        support.zstd,
                                        support.zstdDictIds,
                                    ),
                                )
                            }
                        }
                    },
                    reportSink = { getOrNull<CompressReportSink>() },
                )
                // Creating the policy also sets the process-wide RdicReplyTap.statsListener. As a
                // result, L4 reply statistics reach the policy only after the policy has been
                // resolved once.
                RdicReplyTap.statsListener = policy::recordL4Reply
                policy
            }
            single<RdicDecompressRecovery> {
                object : RdicDecompressRecovery {
                    // 解压失败:本进程关闭 l4 压缩,强制重新 bootstrap 并等待新的安全快照
                    override suspend fun recover(topic: String): Boolean {
                        get<ResponseCompressionPolicy>().disableForProcess("l4", topic)
                        val manager = get<EncryptionSDKManager>()
                        // The generation is read before forcing the re-bootstrap, so it identifies
                        // the snapshot that was current at failure time; with no snapshot it is 0.
                        // recover returns true only when awaitFreshSnapshot yields a snapshot
                        // within retryTimeoutMs, and false when it returns null.
                        val generation = manager.activeSnapshot.value?.generation ?: 0L
                        get<BootstrapManager>().forceReBootstrapDeduped()
                        return manager.awaitFreshSnapshot(
                            generation,
                            properties2.encryptedTransport.retryTimeoutMs,
                        ) != null
                    }
                }
            }
            single<NegotiateClient> {
                val holder = get<HttpClient>()
                val deviceProvider = get<DeviceProvider>()
                val json = get<Json>(KoinBootQualifiers.ktorJsonQualifier)
                val rdicSender = getOrNull<RdicInvoker>()
                val compressionPolicy = get<ResponseCompressionPolicy>()
                val directPolicy = getOrNull<NegotiateDirectPolicy>()
                // Without a NegotiateDirectPolicy, direct negotiation is always allowed. With one,
                // its allowDirect is consulted on each call.
                val allowDirect: () -> Boolean = directPolicy?.let { it::allowDirect } ?: { true }
                // Both timing handles are the same NegotiateTimings singleton. The wait and
                // timeout values are read through lambdas at use, not copied into the client.
                val rdicTimings = get<NegotiateTimings>()
                val directTimings = get<NegotiateTimings>()
                NegotiateClient(
                    holder,
                    deviceProvider,
                    json = json,
                    isClientConnected = { MmtlsLoopbackState.isActive() },
                    rdicSender = rdicSender,
                    compressionPolicy = compressionPolicy,
                    rdicWaitTimingsMs = { rdicTimings.rdicWaitMs },
                    directTimeoutMs = { directTimings.directTimeoutMs },
                    allowDirect = allowDirect,
                )
            }
            single<NegotiateTimings> {
                NegotiateTimings()
            }
            single<EncryptionSDKManager> {
                val refreshFlow = get<BootstrapManager>().refresh
                val stateFlow = get<BootstrapManager>().state
                // rotation waits for the device id and throws IllegalStateException through check
                // when the id is blank. It then derives the device-bound SDK, applies the config's
                // compressDeclare to the policy before negotiating, and negotiates with both that
                // SDK and one built from the master secret alone. A reply deviceId of "" or null
                // keeps the local SDK; a non-blank one such as "d2" re-derives it from the master
                // secret and "d2".
                val rotation: suspend (BootstrapConfig) -> SdkRotation = { rotCfg ->
                    val deviceId = get<DeviceProvider>().awaitDeviceId()
                    check(deviceId.isNotBlank()) {
                        "DeviceProvider.deviceId 为空，无法构造 device-bound EncryptionSDK；请检查 feature/device-info OAID/硬件指纹/UUID 兜底链路"
                    }
                    val current = newForDevice(rotCfg.masterSecret, deviceId)
                    get<ResponseCompressionPolicy>().onRemoteSwitch(rotCfg.compressDeclare)
                    val selfRefresh = EncryptionSDK.create(rotCfg.masterSecret)
                    val remote = get<NegotiateClient>().negotiate(current, selfRefresh, deviceId)
                    // 服务端下发了 deviceId 时按其重新派生 sdk,否则沿用当前 sdk
                    val active = remote.deviceId?.takeIf { it.isNotBlank() }
                        ?.let { newForDevice(rotCfg.masterSecret, it) } ?: current
                    SdkRotation(active, remote.renegotiateAt)
                }
                // onSdkFailure ignores the throwable and asks BootstrapManager to recover using
                // the refresh that failed.
                val onSdkFailure: suspend (BootstrapRefresh, Throwable) -> Unit = { refresh, _ ->
                    get<BootstrapManager>().recoverAfterSdkFailure(refresh)
                }
                val owner = getOrNull<LifecycleOwner>()
                // Reachability prefers a registered NetworkReachability, otherwise builds one from
                // a registered Context, otherwise stays null. negotiateRetryGate treats a null
                // owner or a null reachability as allowing retries.
                val reachability = getOrNull<NetworkReachability>()
                    ?: getOrNull<Context>()?.let { ctx -> NetworkReachability(ctx) }
                EncryptionSDKManager(
                    refreshFlow,
                    stateFlow,
                    rotation,
                    onSdkFailure,
                    retryGate = negotiateRetryGate(owner, reachability),
                )
            }
        }

        if (properties2.renegotiate.enabled) {
            // The scheduler reads the SDK manager's renegotiateAt, so it needs
            // EncryptionSDKManager from the encryptionSdk block.
            single<RenegotiateScheduler> {
                RenegotiateScheduler(
                    get<EncryptionSDKManager>().renegotiateAt,
                    get<BootstrapManager>(),
                    { currentTimeMillis() },
                )
            }
        }

        if (properties2.bootstrap.enabled) {
            // LifecycleOwner is resolved with get, so creating the refresher fails when no owner
            // is registered.
            single<BootstrapBackgroundRefresher> {
                BootstrapBackgroundRefresher(
                    get<LifecycleOwner>(),
                    get<BootstrapManager>(),
                    properties2.bootstrap.backgroundRefreshThresholdMs,
                    { currentTimeMillis() },
                )
            }
        }

        if (properties2.encryptedTransport.enabled) {
            // compressionPolicy uses getOrNull because the policy exists only when encryptionSdk
            // is enabled. The SDK manager, bootstrap manager and JSON are required here.
            factory<HttpClientConfig<*>.() -> Unit>(KoinBootQualifiers.apiEncryptedTransportPlugin) {
                {
                    install(ApiEncryptedTransport) {
                        enabled = properties2.encryptedTransport.enabled
                        sdkAwaitTimeoutMs = properties2.encryptedTransport.sdkAwaitTimeoutMs
                        manager = get<EncryptionSDKManager>()
                        json = get<Json>(KoinBootQualifiers.ktorJsonQualifier)
                        retryOnDecryptFailure = properties2.encryptedTransport.retryOnDecryptFailure
                        retryTimeoutMs = properties2.encryptedTransport.retryTimeoutMs
                        bootstrapManager = get<BootstrapManager>()
                        compressionPolicy = getOrNull<ResponseCompressionPolicy>()
                    }
                }
            }
        }

        if (properties2.httpLogging.enabled) {
            factory<HttpClientConfig<*>.() -> Unit>(KoinBootQualifiers.apiHttpLoggingPlugin) {
                // sdkManager is looked up once when the factory runs. manager.sdk.value, however,
                // is read for every logged body, so the SDK current at logging time does the
                // decryption.
                val sdkManager = getOrNull<EncryptionSDKManager>()
                val configure: HttpClientConfig<*>.() -> Unit = {
                    install(ApiHttpLogging) {
                        enabled = properties2.httpLogging.enabled
                        maxBodyChars = properties2.httpLogging.maxBodyChars
                        // 日志中尝试用当前 sdk 解密响应体,无 sdk 或解密失败时保留原文
                        decryptResponseBody = sdkManager?.let { manager ->
                            { bytes: ByteArray -> manager.sdk.value?.decrypt(bytes) ?: bytes }
                        }
                    }
                }
                configure
            }
        }

        if (properties2.heartbeat.enabled) {
            single<HeartbeatClient> {
                val client = get<HttpClient>()
                val deviceProvider = get<DeviceProvider>()
                val urlPath = properties2.heartbeat.urlPath
                val rdicInvoker = getOrNull<RdicInvoker>()
                val tokenProvider = getOrNull<HeartbeatAuthTokenProvider>()
                // deviceFields exist only when heartbeatMergeActive allows, and the verifier only
                // when heartbeatProbeActive allows. The probe check combines properties with
                // realProbeOn.
                val deviceFields = if (heartbeatMergeActive(properties2)) {
                    PlatformHeartbeatDeviceFields(get<DeviceProvider>())
                } else null
                val abiOnce = getOrNull<HeartbeatAbiOnce>()
                val verifier = if (heartbeatProbeActive(properties2, realProbeOn(this))) {
                    val manager = get<BootstrapManager>()
                    // The probe public keys and the server clock read manager.config.value at each
                    // use. With no config yet, the key list is empty.
                    HeartbeatProbeVerifier(
                        properties2.security.appId,
                        { manager.config.value?.probePubKeys ?: emptyList() },
                        getOrNull<ProbeSignatureVerifier>(),
                        (ProbeServerClock({ manager.config.value }))::nowMs,
                    )
                } else null
                HeartbeatClient(
                    client,
                    deviceProvider,
                    urlPath,
                    rdicInvoker,
                    tokenProvider,
                    deviceFields,
                    verifier,
                    abiOnce = abiOnce,
                )
            }
            single<HeartbeatScheduler> {
                val client = get<HeartbeatClient>()
                // The same skipGate instance goes to installReplyTap and to the scheduler, so both
                // act on one shared state. It is null unless skipWhenRecentSuccess is set.
                val skipGate = if (properties2.heartbeat.skipWhenRecentSuccess) {
                    HeartbeatSkipGate(properties2.heartbeat.maxConsecutiveSkips)
                } else null
                // ReplyVersionWatch runs on its own supervisor scope on Dispatchers.Default and
                // forwards each version and stamp it reports to reBootstrapIfStale.
                val versionWatch = if (properties2.heartbeat.versionFromReplies) {
                    val bootstrap = get<BootstrapManager>()
                    ReplyVersionWatch(
                        CoroutineScope(SupervisorJob() + Dispatchers.Default),
                        onVersion = { version, stamp -> bootstrap.reBootstrapIfStale(version, stamp) },
                    )
                } else null
                // installReplyTap runs as a side effect of creating the scheduler, so the tap is
                // installed only once HeartbeatScheduler is first resolved.
                installReplyTap(skipGate, versionWatch)
                val manager = get<BootstrapManager>()
                // The foreground interval is derived from intervalMs through HeartbeatJitter once,
                // at creation. The background interval, by contrast, is a lambda re-evaluated
                // through DebugHeartbeat whenever the scheduler asks for it.
                val foregroundIntervalMs = HeartbeatJitter.foregroundIntervalMs(properties2.heartbeat.intervalMs)
                val mergeActive = heartbeatMergeActive(properties2)
                val foreground = RdicAppVisibility.foreground
                // A prober exists only when the client reports probeActive. Its transport falls
                // back from a registered ProbeTransport, to an RdicProbeTransport over the
                // invoker, to ProbeTransport.Unsupported. Tick reports go to
                // serverDegradedObserver when a ServerDegradedSink is registered and are otherwise
                // dropped.
                val prober = if (client.probeActive) {
                    val transport = getOrNull<ProbeTransport>()
                        ?: getOrNull<RdicInvoker>()?.let { RdicProbeTransport(it) }
                        ?: ProbeTransport.Unsupported
                    val rotateActive = heartbeatRotateActive(properties2, realProbeOn(this))
                    val degradedSink = getOrNull<ServerDegradedSink>()
                    val onTick: (ProbeTickReport) -> Unit = degradedSink?.let {
                        serverDegradedObserver(properties2.security.appId, it)
                    } ?: {}
                    HeartbeatProber(client, transport, rotateActive, onTick = onTick)
                } else null
                HeartbeatScheduler(
                    client,
                    manager,
                    foregroundIntervalMs,
                    mergeActive = mergeActive,
                    prober = prober,
                    foreground = foreground,
                    backgroundIntervalMs = {
                        DebugHeartbeat.backgroundIntervalMs(properties2.heartbeat.backgroundIntervalMs)
                    },
                    skipGate = skipGate,
                )
            }
            // Declared only inside the heartbeat block, so enabled is always true here.
            factory<HttpClientConfig<*>.() -> Unit>(KoinBootQualifiers.apiKeyVersionInterceptorPlugin) {
                {
                    install(ApiKeyVersionInterceptor) {
                        enabled = properties2.heartbeat.enabled
                        bootstrapManager = get<BootstrapManager>()
                    }
                }
            }
        }

        if (properties2.signRetry.enabled) {
            factory<HttpClientConfig<*>.() -> Unit>(KoinBootQualifiers.apiSignRetryPlugin) {
                // sdkManager is resolved when the factory runs, and only when encryptedTransport
                // is enabled. The bootstrap manager and JSON are resolved when the block is
                // applied.
                val sdkManager = if (properties2.encryptedTransport.enabled) {
                    get<EncryptionSDKManager>()
                } else null
                val configure: HttpClientConfig<*>.() -> Unit = {
                    install(ApiSignRetryPlugin) {
                        enabled = properties2.signRetry.enabled
                        retryTimeoutMs = properties2.signRetry.retryTimeoutMs
                        bootstrapManager = get<BootstrapManager>()
                        encryptionSDKManager = sdkManager
                        json = get<Json>(KoinBootQualifiers.ktorJsonQualifier)
                    }
                }
                configure
            }
        }
    }
}

/**
 * Each qualifier getter builds a fresh StringQualifier from a fixed name. Koin matches string
 * qualifiers by value, so repeated accesses select the same definitions.
 */
val KoinBootQualifiers.apiAuthPlugin: StringQualifier
    get() = _q("ApiAuthPlugin")

val KoinBootQualifiers.apiDeviceFingerprintPlugin: StringQualifier
    get() = _q("ApiDeviceFingerprintPlugin")

val KoinBootQualifiers.apiEncryptedTransportPlugin: StringQualifier
    get() = _q("ApiEncryptedTransportPlugin")

val KoinBootQualifiers.apiHttpLoggingPlugin: StringQualifier
    get() = _q("ApiHttpLoggingPlugin")

val KoinBootQualifiers.apiKeyVersionInterceptorPlugin: StringQualifier
    get() = _q("ApiKeyVersionInterceptorPlugin")

val KoinBootQualifiers.apiResponsePlugin: StringQualifier
    get() = _q("ApiResponsePlugin")

val KoinBootQualifiers.apiSecurityPlugin: StringQualifier
    get() = _q("ApiSecurityPlugin")

val KoinBootQualifiers.apiSignRetryPlugin: StringQualifier
    get() = _q("ApiSignRetryPlugin")

val KoinBootQualifiers.globalInterceptorPlugin: StringQualifier
    get() = _q("GlobalInterceptorPlugin")

// 重协商重试门:应用至少处于 STARTED 且网络可达;缺少 owner 或可达性判断时视为允许
fun negotiateRetryGate(owner: LifecycleOwner?, reachability: NetworkReachability?): () -> Boolean = {
    val started = owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: true
    started && (reachability?.isOnline() ?: true)
}

/**
 * Returns true only when a RealProbeDecision is registered and its enabled is true. Absence, a
 * null value or any exception during lookup gives false.
 */
private fun realProbeOn(scope: Scope): Boolean =
    runCatching { scope.getOrNull<RealProbeDecision>()?.enabled }.getOrNull() == true
