package com.yy.myuko.feature.riskcollector.binding

import com.russhwolf.settings.Settings
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.feature.riskcollector.capability.CapabilityScheduler
import com.yy.myuko.feature.riskcollector.capability.DnsEnvPort
import com.yy.myuko.feature.riskcollector.capability.NetworkProbePort
import com.yy.myuko.feature.riskcollector.capability.ProbeOutcome
import com.yy.myuko.feature.riskcollector.capability.ProbeRequest
import com.yy.myuko.feature.riskcollector.capability.SoCapabilityBridge
import com.yy.myuko.feature.riskcollector.capability.plugins.DnsAdFilterPlugin
import com.yy.myuko.feature.riskcollector.capability.plugins.NetworkProbeHostAllowlist
import io.ktor.client.HttpClient

/**
 * 能力插件调度的装配：任务包经 [KtorCapabilityPluginEngine] 拉取、验签、执行，回执经
 * [KtorCapabilityResultReporter] 上报，已处理版本存于 Settings。插件为 DNS 广告过滤检测（探测目标主机受配置中的
 * 允许名单限制），其余能力交 [soBridge]。
 */
object CapabilityBinding {
    private const val SETTINGS_NAME = "capability_tasks"

    fun assembleScheduler(
        httpClient: HttpClient,
        settingsFactory: Settings.Factory,
        config: suspend () -> Map<String, String>?,
        signingPubKeys: List<String>,
        appId: Long,
        channel: String,
        clock: () -> Long,
        nonceProvider: () -> String,
        adSlotIdProvider: (() -> String?)?,
        soBridge: SoCapabilityBridge?,
        capabilities: List<Pair<String, Int>>,
        rdicInvoker: RdicInvoker?,
        rdicSessionAuthority: RdicSessionAuthority?,
        dnsEnvPort: DnsEnvPort?,
    ): CapabilityScheduler {
        // The allowlist is read from the config at each probe, so a changed list applies at once.
        val probe = object : NetworkProbePort {
            override suspend fun probe(request: ProbeRequest): ProbeOutcome {
                val allowlist = NetworkProbeHostAllowlist.parse(
                    runCatching { config() }.getOrNull()?.get(KtorCapabilityPluginEngine.PROBE_ALLOWLIST_KEY),
                )
                return JvmNetworkProbePort(allowlist, clock).probe(request)
            }
        }
        val engine = KtorCapabilityPluginEngine(
            client = httpClient,
            config = config,
            signingPubKeys = signingPubKeys,
            appId = appId,
            channel = channel,
            clock = clock,
            nonceProvider = nonceProvider,
            adSlotIdProvider = adSlotIdProvider,
            plugins = listOf(DnsAdFilterPlugin(probe, dnsEnvPort ?: JvmDnsEnvPort())),
            soBridge = soBridge,
            capabilities = capabilities,
            reporter = KtorCapabilityResultReporter(
                client = httpClient,
                rdicInvoker = rdicInvoker,
                authSessionManager = rdicSessionAuthority,
            ),
            rdicInvoker = rdicInvoker,
            authSessionManager = rdicSessionAuthority,
        )
        return CapabilityScheduler(
            engine = engine,
            versionStore = SettingsCapabilityVersionStore(settingsFactory.create(SETTINGS_NAME)),
        )
    }
}
