/*
 * Wires the dynamic-script risk collector into a scheduler and returns it without starting it; the
 * caller must start it. One HttpClient, invoker and session authority serve both the script API
 * and the reporter. The caller's clock feeds the engine, the loader's expiry check and each
 * collect context. The script store gets its own Settings instance. The collect context is rebuilt
 * on every cycle, so device details are read when collection runs, not when the scheduler is
 * assembled.
 */
package com.yy.myuko.feature.riskcollector.binding

import android.content.Context
import co.touchlab.kermit.Logger
import com.russhwolf.settings.Settings
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.feature.riskcollector.DefaultRiskCollectorEngine
import com.yy.myuko.feature.riskcollector.RiskClock
import com.yy.myuko.feature.riskcollector.RiskCollectContext
import com.yy.myuko.feature.riskcollector.RiskContextProvider
import com.yy.myuko.feature.riskcollector.RiskCycleResult
import com.yy.myuko.feature.riskcollector.dynscript.DynScriptPinnedKeys
import com.yy.myuko.feature.riskcollector.dynscript.DynScriptRiskScriptLoader
import com.yy.myuko.feature.riskcollector.dynscript.RiskCollectorScheduler
import com.yy.myuko.feature.secure.Secure
import io.ktor.client.HttpClient

/**
 * 动态脚本风控采集的装配：脚本经 [KtorDynScriptApi] 拉取并以 [DynScriptPinnedKeys] 验签，存于 Settings；
 * 采集经 [JsRunnerRiskScriptRunner] 执行，安全信号取自 [Secure]，结果经 [KtorRiskReporter] 上报。
 */
object RiskCollectorBinding {
    /**
     * Names the Settings instance that holds the script. A different name starts from an empty
     * store, so the next sync fetches from version 0.
     */
    private const val SETTINGS_NAME = "risk_dynscript"
    /**
     * Platform used when the device context is missing or its pf is empty.
     */
    private const val PLATFORM = "android"
    private const val SDK_VERSION = "1"

    fun assemble(
        http: HttpClient,
        secure: Secure,
        settings: Settings.Factory,
        context: RiskContextProvider,
        nowMillis: () -> Long,
        pinnedKeys: DynScriptPinnedKeys,
        appContext: Context? = null,
        cdpInvoker: RdicInvoker? = null,
        rdicAuthority: RdicSessionAuthority? = null,
        jsEngineSo: () -> Boolean = { false },
        crossCheckEngines: () -> Boolean = { false },
        onCycle: (RiskCycleResult) -> Unit = {},
    ): RiskCollectorScheduler {
        // The same invoker and authority go to the reporter below, so script fetching and
        // reporting share one setup.
        val api = KtorDynScriptApi(client = http, rdicInvoker = cdpInvoker, authSessionManager = rdicAuthority)
        // The native script engine (librcrunner) is not part of this build, so both the "so" and
        // the "dual" choice run on jsrunner.
        if (jsEngineSo() || crossCheckEngines()) {
            // Both flags are read only here and never passed on, so this warning is their only
            // effect, logged once per assemble call.
            Logger.w("[DynScriptRisk] native script engine unavailable; jsrunner runs the script")
        }
        val engine = DefaultRiskCollectorEngine(
            runner = JsRunnerRiskScriptRunner(),
            secure = SecureSnapshotSignalProvider(secure, appContext),
            reporter = KtorRiskReporter(client = http, rdicInvoker = cdpInvoker, authSessionManager = rdicAuthority),
            clock = RiskClock { nowMillis() },
            nonce = DefaultNonceSource(),
        )
        // A failed sync is only logged at info level, because the scheduler keeps running the
        // script it already stored.
        return RiskCollectorScheduler(
            store = SettingsRiskScriptStore(settings.create(SETTINGS_NAME)),
            loader = DynScriptRiskScriptLoader(api, pinnedKeys, nowMillis),
            engine = engine,
            context = { collectContext(context, nowMillis()) },
            onCycle = onCycle,
            onSyncFailure = { Logger.i("[DynScriptRisk] script sync skipped: ${it.message}") },
        )
    }

    /**
     * If deviceContext throws, device is null: deviceId becomes empty, platform falls back to
     * PLATFORM and extra is empty. appId and nonce are not guarded, so a throw there reaches the
     * scheduler's cycle, which then returns null.
     */
    private fun collectContext(provider: RiskContextProvider, now: Long): RiskCollectContext {
        val device = runCatching { provider.deviceContext() }.getOrNull()
        return RiskCollectContext(
            appId = provider.appId(),
            deviceId = device?.did.orEmpty(),
            platform = device?.pf?.takeIf { it.isNotEmpty() } ?: PLATFORM,
            sdkVersion = SDK_VERSION,
            challengeNonce = provider.nonce(),
            issuedAtMillis = now,
            extra = device?.let {
                // Six device fields go under short keys. With no device context the map is empty,
                // not absent.
                mapOf("os" to it.os, "osv" to it.osv, "dm" to it.dm, "pkg" to it.pkg, "av" to it.av, "net" to it.net)
            }.orEmpty(),
        )
    }
}
