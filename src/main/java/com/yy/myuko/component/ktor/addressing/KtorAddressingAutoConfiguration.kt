/*
 * Builds a Koin auto-configuration for the addressing feature on Android. It reads
 * `addressing`-prefixed properties and decodes them into AddressingProperties. It stays inactive
 * when they are missing or lack credentials, and fails startup when the tunables are out of range.
 * It then registers a module: default beans only where the host has none, a client slot, a probe
 * decision, and an HTTP client config declaration. That declaration installs AddressingPlugin with
 * the decoded tunables copied in through applyTunables. The module's lambdas capture `properties`,
 * so every bean sees the values decoded once at configuration time.
 */
package com.yy.myuko.component.ktor.addressing

import android.content.Context
import com.yy.myuko.component.koin.KoinProperties
import com.yy.myuko.component.koin.managedKoinProperties
import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import com.yy.myuko.component.koin.configuration.KoinBootQualifiers
import com.yy.myuko.component.koin.configuration.koinAutoConfiguration
import com.yy.myuko.component.koin.configuration.missInstances
import com.yy.myuko.component.ktor.HttpClientConfigPriority
import com.yy.myuko.component.ktor.PrioritizedHttpClientConfigDeclaration
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.serialization.convertMapToJsonElement
import com.yy.myuko.core.serialization.convertToFinalJsonElement
import com.yy.myuko.core.system.files
import com.yy.myuko.core.system.network.NetworkReachability
import com.yy.myuko.feature.addressing.AddressingClient
import com.yy.myuko.feature.addressing.Persistence
import com.yy.myuko.feature.addressing.log.KermitAddressingLogSink
import com.yy.myuko.feature.addressing.log.LogSink
import com.yy.myuko.feature.addressing.model.ClientAttributes
import com.yy.myuko.feature.addressing.persistence.FilePersistence
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier._q
import kotlin.time.Duration.Companion.milliseconds

/**
 * Shared by the client slot and the probe decision bean to log the probe state.
 */
private val realProbeLogger = logger("RealProbe")

private val persistenceLogger = logger("AddressingPersistence")

/**
 * Addressing 服务寻址组件（androidMain）。
 *
 * 激活条件：`addressing.appId` 与 `addressing.initConfigB64` 均非空；任一为空 → 静默关闭，
 * 不贡献任何 bean。已配置但旋钮越界 → 启动期抛错。
 *
 * provides：
 * - [ClientAttributes]：缺省默认值；宿主自定义同类型 bean 时让位。
 * - [Persistence]：[FilePersistence]（写 `$dataDir/addressing`，创建后在 IO 线程预加载）；
 *   宿主自定义同类型 bean 时让位。
 * - [LogSink]：[KermitAddressingLogSink]；宿主自定义同类型 bean 时让位。
 * - `AddressingClientSlot`：[AddressingNativeGuard.create]{ [AddressingClient] }。
 * - [RealProbeDecision]：由 [RealProbeSwitch] 决定。
 * - [NetworkReachability]：宿主自定义同类型 bean 时让位。
 * - [PrioritizedHttpClientConfigDeclaration]（qualifier = [getAddressingPlugin]，
 *   [HttpClientConfigPriority.Routing]）：安装 [AddressingPlugin]，`registryProvider` 指向
 *   `AddressingClientSlot.registry`。
 */
val KtorAddressingAutoConfiguration: KoinAutoConfiguration = koinAutoConfiguration(
    "KtorAddressing",
) {
    // 读取 `addressing` 前缀的属性并解码为 AddressingProperties；失败时记录警告并视为未配置
    val properties: AddressingProperties? = runCatching {
        val prefix = "addressing"
        // Without a KoinProperties bean in the root scope, the block yields null and the component
        // is treated as unconfigured.
        var source: Map<String, Any?> = koin.scopeRegistry.rootScope
            .getOrNull<KoinProperties>(managedKoinProperties) ?: return@runCatching null
        // Keeps only prefixed keys and strips the prefix plus any leading dots, e.g.
        // `addressing.maxAttempts` becomes `maxAttempts` and a bare `addressing` key becomes the
        // empty key.
        if (prefix.isNotEmpty()) {
            source = source
                .filterKeys { it.startsWith(prefix) }
                .mapKeys { (key, _) -> key.removePrefix(prefix).trimStart('.') }
        }
        // No matching keys means unconfigured rather than all defaults.
        if (source.isEmpty()) return@runCatching null
        // A single empty key means the whole object was supplied as the value of `addressing`
        // itself, so it is converted directly; otherwise the flat key map is turned into a JSON
        // object.
        val element: JsonElement = if (source.size == 1 && source.keys.first() == "") {
            convertToFinalJsonElement(source.values.first())
        } else {
            convertMapToJsonElement(source)
        }
        // Unknown keys are ignored so extra `addressing.*` entries do not break decoding; the
        // nullable serializer lets a JSON null decode to null.
        Json { ignoreUnknownKeys = true }
            .decodeFromJsonElement(AddressingProperties.serializer().nullable, element)
    }.onFailure { e ->
        koin.logger.warn("Failed to get property instance: ${AddressingProperties::class}: ${e.message}")
    }.getOrNull()

    // Null covers missing properties, no matching keys and any decode failure, which was already
    // logged as a warning.
    if (properties == null) return@koinAutoConfiguration

    // 可选层：appId / initConfigB64 空 → 静默关闭，不贡献任何 bean。
    if (!properties.hasRequiredCredentials()) return@koinAutoConfiguration

    // 强制层：显式配了但越界 → 启动期抛错，拒绝静默退化
    properties.requireValidTunables()

    module {
        // Each `missInstances` check lets a host-defined bean of the same type take precedence
        // over the default.
        if (missInstances(TypeQualifier(ClientAttributes::class))) {
            single { ClientAttributes() }
        }
        if (missInstances(TypeQualifier(Persistence::class))) {
            single<Persistence> {
                // Files live in an `addressing` directory under the app data dir.
                val persistence = FilePersistence(
                    Path(get<Context>().files.dataDir.resolve("addressing").toString()),
                )
                // 预加载失败时忽略，不影响 bean 创建
                CoroutineScope(Dispatchers.IO).launch {
                    runCatching { persistence.preload() }
                }
                persistence
            }
        }
        if (missInstances(TypeQualifier(LogSink::class))) {
            single<LogSink> { KermitAddressingLogSink() }
        }

        // The probe flag is read once, when the slot is first resolved; any failure resolving
        // RealProbeDecision counts as disabled.
        single<AddressingClientSlot> {
            // 解析期一次性读取 RealProbeDecision；读取失败按关闭处理
            val realProbe = runCatching { get<RealProbeDecision>().enabled }.getOrDefault(false)
            AddressingClientSlot(
                AddressingNativeGuard.create {
                    AddressingClient(
                        properties.appId,
                        properties.initConfigB64,
                        get(),
                        get(),
                        get(),
                        realProbe,
                    ).also {
                        // Logging is wrapped so that a logger failure cannot fail client
                        // construction.
                        runCatching {
                            realProbeLogger.i { "addressing_entry_probe set=${if (realProbe) 1 else 0}" }
                        }
                    }
                },
            )
        }

        // The decision depends on the build flag and the same credentials used for the client.
        single<RealProbeDecision> {
            RealProbeSwitch.decide(
                MyukoBuildConfig.realProbeBuild,
                properties.appId,
                properties.initConfigB64,
            ).also { decision ->
                // 决策结果记一行日志
                runCatching { realProbeLogger.i { decision.logLine() } }
            }
        }

        if (missInstances(TypeQualifier(NetworkReachability::class))) {
            single<NetworkReachability> { NetworkReachability(get<Context>()) }
        }

        // The string qualifier identifies this declaration by name, and Routing priority places it
        // among other client config declarations.
        single<PrioritizedHttpClientConfigDeclaration>(KoinBootQualifiers.getAddressingPlugin()) {
            PrioritizedHttpClientConfigDeclaration(HttpClientConfigPriority.Routing) {
                install(AddressingPlugin) {
                    // Kept as a lambda so that the slot is resolved whenever the plugin asks for
                    // the registry, not when the client is configured.
                    registryProvider = { get<AddressingClientSlot>().registry }
                    applyTunables(properties)
                    // The reachability bean is resolved once, while this config block runs, and
                    // bound as a method reference.
                    isOnline = get<NetworkReachability>()::isOnline
                }
            }
        }
    }
}

/** 将 [AddressingProperties] 中的旋钮全量写入 [AddressingPluginConfig]。 */
fun AddressingPluginConfig.applyTunables(properties: AddressingProperties) {
    // Copies every tunable; the millisecond values below become Duration.
    resolveTimeoutMs = properties.resolveTimeoutMs
    maxAttempts = properties.maxAttempts
    reviveMinInterval = properties.reviveMinIntervalMs.milliseconds
    raceEnabled = properties.raceEnabled
    raceStagger = properties.raceStaggerMs.milliseconds
    raceMaxConcurrent = properties.raceMaxConcurrent
    // LinkedHashSet keeps the configured order and drops duplicates, e.g. [Get, Head, Get] becomes
    // {GET, HEAD}.
    raceMethods = properties.raceMethods.mapTo(LinkedHashSet()) { method -> toHttpMethod(method) }
}

/** 必填凭据是否齐备（非空才激活；缺任一→静默关闭）。 */
private fun AddressingProperties.hasRequiredCredentials(): Boolean =
    appId.isNotEmpty() && initConfigB64.isNotEmpty()

/**
 * 强制层校验：已配置但越界 → 启动期抛错，拒绝带病上线。
 * 仅在 [hasRequiredCredentials] 为真时调用。
 */
private fun AddressingProperties.requireValidTunables() {
    // Each `require` throws IllegalArgumentException during configuration, aborting startup with
    // the offending value in the message.
    require(resolveTimeoutMs >= 0) { "addressing.resolveTimeoutMs 必须 >= 0，实际为 $resolveTimeoutMs" }
    require(maxAttempts >= 1) { "addressing.maxAttempts 必须 >= 1，实际为 $maxAttempts" }
    require(reviveMinIntervalMs >= 0) { "addressing.reviveMinIntervalMs 必须 >= 0，实际为 $reviveMinIntervalMs" }
    require(raceStaggerMs >= 0) { "addressing.raceStaggerMs 必须 >= 0，实际为 $raceStaggerMs" }
    require(raceMaxConcurrent >= 1) { "addressing.raceMaxConcurrent 必须 >= 1，实际为 $raceMaxConcurrent" }
    // An empty list would leave racing with no eligible methods, so it is rejected.
    require(raceMethods.isNotEmpty()) { "addressing.raceMethods 不能为空" }
}

/**
 * This `when` is used as a value and has no `else` branch, so each AddressingRaceMethod constant
 * needs its own explicit mapping to a Ktor HttpMethod.
 */
private fun toHttpMethod(method: AddressingRaceMethod): HttpMethod =
    when (method) {
        AddressingRaceMethod.Get -> HttpMethod.Get
        AddressingRaceMethod.Head -> HttpMethod.Head
        AddressingRaceMethod.Options -> HttpMethod.Options
        AddressingRaceMethod.Post -> HttpMethod.Post
        AddressingRaceMethod.Put -> HttpMethod.Put
        AddressingRaceMethod.Patch -> HttpMethod.Patch
        AddressingRaceMethod.Delete -> HttpMethod.Delete
        AddressingRaceMethod.Trace -> HttpMethod.Trace
    }

/** 安装 [AddressingPlugin] 的 [PrioritizedHttpClientConfigDeclaration] 所用 qualifier：`"AddressingPlugin"`。 */
fun KoinBootQualifiers.getAddressingPlugin(): StringQualifier = _q("AddressingPlugin")
