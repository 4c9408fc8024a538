/*
 * Starts a dynamic-script risk collection scheduler during Koin startup and tears it down on stop.
 * doRunning picks a background scope and launches boot work that runs wire. wire resolves
 * dependencies from the root Koin scope, reads the engine and pinned-key properties, assembles and
 * starts the scheduler, and, when a LifecycleOwner exists, reruns collection on each foreground.
 * The boot coroutine and doStopping share the volatile fields, and both write them under
 * synchronized(this), so a stop that cancels the boot job keeps a later start from happening. A
 * missing dependency or a wiring failure is logged and skipped, and host startup goes on.
 */
package com.yy.myuko.application.risk

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import co.touchlab.kermit.Logger
import com.russhwolf.settings.Settings
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.launchStartupWork
import com.yy.myuko.application.startup.startupBackgroundScope
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.feature.devicefingerprint.DeviceContextBuilder
import com.yy.myuko.feature.riskcollector.RiskAction
import com.yy.myuko.feature.riskcollector.RiskContextProvider
import com.yy.myuko.feature.riskcollector.binding.RiskCollectorBinding
import com.yy.myuko.feature.riskcollector.dynscript.DynScriptPinnedKeys
import com.yy.myuko.feature.riskcollector.dynscript.RiskCollectorScheduler
import com.yy.myuko.feature.secure.Secure
import io.ktor.client.HttpClient
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.koin.core.Koin

internal class DynScriptRiskCollectorExtender : KoinLifecycleExtender {

    /**
     * Set together with scope inside wire under the lock, and cleared together in doStopping.
     */
    @Volatile private var scheduler: RiskCollectorScheduler? = null
    @Volatile private var scope: CoroutineScope? = null
    @Volatile private var bootJob: Job? = null
    @Volatile private var foregroundJob: Job? = null

    /**
     * Non-null only when the factory lambda in doRunning ran. Stopping cancels this scope and no
     * other, so a host-provided scope keeps running.
     */
    @Volatile private var ownedScope: CoroutineScope? = null

    /**
     * One generator serves every nonce() call of the provider built in wire.
     */
    private val nonceRandom = SecureRandom()

    /**
     * The factory lambda records the scope it builds in ownedScope before the boot block runs. The
     * block then reads a still-null ownedScope as meaning the host supplied appScope.
     */
    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        val appScope = koin.startupBackgroundScope {
            CoroutineScope(SupervisorJob() + StartupDispatchers.IO).also { ownedScope = it }
        }
        bootJob = launchStartupWork(
            scope = appScope,
            name = "DynScriptRiskCollectorExtender",
            dispatcher = StartupDispatchers.Default,
        ) {
            // 未自建 scope ⇒ 宿主提供了 app 级 scope
            wire(this, koin, appScope, ownedScope == null)
        }
    }

    /**
     * The boot job is cancelled first. A wire call still in progress then fails its ensureActive
     * check inside the same lock, and this prevents it from publishing or starting a scheduler
     * after this block clears the fields.
     */
    override fun doStopping(context: KoinBootContext) {
        synchronized(this) {
            bootJob?.cancel(); bootJob = null
            scheduler?.stop()
            foregroundJob?.cancel(); foregroundJob = null
            ownedScope?.cancel(); ownedScope = null
            scheduler = null
            scope = null
        }
    }

    private fun wire(
        boot: CoroutineScope,
        koin: Koin,
        hostScope: CoroutineScope,
        appScopeReserved: Boolean,
    ) {
        // The early returns below leave wire without reaching onFailure. Any other exception is
        // logged, except cancellation.
        runCatching {
            // 底层单例从 root scope 解析;缺失则静默 skip。
            val http = koin.scopeRegistry.rootScope.getOrNull<HttpClient>() ?: run {
                Logger.i("[DynScriptRisk] skip: no HttpClient"); return
            }
            val settings = koin.scopeRegistry.rootScope.getOrNull<Settings.Factory>() ?: run {
                Logger.i("[DynScriptRisk] skip: no Settings.Factory"); return
            }
            // 未注册 Secure 时返 null ⇒ silent skip(不阻断宿主启动)。
            val secure = koin.scopeRegistry.rootScope.getOrNull<Secure>() ?: run {
                Logger.i("[DynScriptRisk] skip: no Secure (未注册 koin 单例)"); return
            }
            // This dependency is optional. When it is absent, the provider's deviceContext()
            // yields null instead of skipping wiring.
            val builder = koin.scopeRegistry.rootScope.getOrNull<DeviceContextBuilder>()
            val appId = resolveSecurityAppId(koin)
            // 未配置 pinned 公钥时退回 baked 默认;root/signing 均空时仍装配,只告警。
            val pinned = resolvePinnedKeys(koin)
            // resolvePinnedKeys falls back to BAKED only when both properties are empty, so this
            // branch reflects the baked keys in that case.
            if (pinned.rootKeys.isEmpty() && pinned.initialSigningKeys.isEmpty()) {
                Logger.w("[DynScriptRisk] baked 公钥待填(root/signing 均空)——scheduler 已起且真轮询，但脚本验签不过⇒暂不采集/不上报(fail-safe)")
            } else {
                Logger.i("[DynScriptRisk] baked 公钥已就位(root=${pinned.rootKeys.size} signing=${pinned.initialSigningKeys.size})")
            }
            // appId is resolved once at wiring time, while nonce() draws a fresh value on every
            // call.
            val provider = object : RiskContextProvider {
                override fun appId(): String = appId
                override fun nonce(): String = clientNonce()
                override fun deviceContext() = builder?.build()
            }
            // Both flags read the same property, so at most one of them is true. An unset value or
            // any other value leaves both false.
            val useSoEngine = readDynScriptEngineSo(koin)   // risk.dynscript.engine=so ⇒ rquickjs; 默认 jsrunner(quickjs)
            val crossCheck = readDynScriptCrossCheck(koin)  // risk.dynscript.engine=dual ⇒ js+so 交叉核验
            Logger.i("[DynScriptRisk] dynscript 执行引擎=${if (crossCheck) "dual(js+so 交叉核验)" else if (useSoEngine) "so(rquickjs)" else "jsrunner(quickjs, 默认)"}")
            val sched = RiskCollectorBinding.assemble(
                http = http, secure = secure, settings = settings, context = provider,
                nowMillis = { currentTimeMillis() }, pinnedKeys = pinned,
                appContext = koin.scopeRegistry.rootScope.getOrNull<Context>(),
                cdpInvoker = koin.scopeRegistry.rootScope.getOrNull<RdicInvoker>(),
                rdicAuthority = koin.scopeRegistry.rootScope.getOrNull<RdicSessionAuthority>(),
                jsEngineSo = { useSoEngine },                   // so ⇒ rquickjs 跑脚本(默认 jsrunner)
                crossCheckEngines = { crossCheck },             // dual ⇒ js+so 都跑交叉核验
                onCycle = { r ->
                    // 仅观测服务端判定:非 ALLOW 时告警,不 enforce。
                    val action = r.response?.action
                    if (action != null && action != RiskAction.ALLOW) {
                        Logger.w("[DynScriptRisk] dynscript 服务端判定=$action (observe-only 未 enforce; challenge=${r.hasChallenge})")
                    }
                },
            )
            // Publishing the fields and starting the scheduler happen in one locked step after
            // ensureActive. A concurrent doStopping therefore sees either nothing or a fully
            // started scheduler.
            synchronized(this) {
                boot.ensureActive()
                scope = hostScope
                scheduler = sched
                sched.start(hostScope)
            }
            Logger.i("[DynScriptRisk] dynscript 采集调度已启动(冷启动 60s + 每 6h 一轮; scope=${if (appScopeReserved) "app级" else "本地"})")

            // 有 LifecycleOwner 时挂前台补跑;否则仅靠轮询。
            val lifecycleOwner = koin.scopeRegistry.rootScope.getOrNull<LifecycleOwner>()
            if (null != lifecycleOwner) {
                // The job is assigned under the lock so doStopping can cancel it.
                // repeatOnLifecycle runs runNow each time the owner reaches STARTED, and it
                // cancels that block when the owner drops below STARTED.
                foregroundJob = synchronized(this) {
                    boot.ensureActive()
                    hostScope.launch {
                        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { sched.runNow() }
                    }
                }
            } else {
                Logger.i("[DynScriptRisk] no LifecycleOwner ⇒ 无前台补跑,仅靠 60s/6h 轮询")
            }
        }.onFailure {
            // On the JVM this type is also the coroutine cancellation type, so a cancelled boot
            // propagates instead of being logged as a wiring failure.
            if (it is CancellationException) throw it
            Logger.w("[DynScriptRisk] wiring failed (fail-open)", it)
        }
    }

    /** 32 位十六进制客户端 nonce。 */
    private fun clientNonce(): String {
        // Each of the 32 draws picks an index from 0 to 15 into the digit string. For example,
        // draws of 10 then 3 append "a3".
        val builder = StringBuilder(32)
        repeat(32) { builder.append("0123456789abcdef"[nonceRandom.nextInt(16)]) }
        return builder.toString()
    }

    /** 读取逗号分隔的 koin 属性,去空白并丢弃空项;读取失败视为空。 */
    private fun readCsvProperty(koin: Koin, key: String): List<String> {
        // A missing key or a failing read becomes "". Splitting that gives [""], which the filter
        // removes, so the result is an empty list. For example, " a, ,b " yields ["a", "b"].
        val raw = runCatching { koin.getProperty<Any>(key)?.toString() }.getOrNull()
        return (raw ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * The value is trimmed, and callers compare it ignoring case, so " DUAL " selects
     * cross-checking.
     */
    private fun readDynScriptEngine(koin: Koin): String =
        runCatching { koin.getProperty<Any>("risk.dynscript.engine")?.toString() }.getOrNull()?.trim() ?: ""

    private fun readDynScriptEngineSo(koin: Koin): Boolean =
        readDynScriptEngine(koin).equals("so", ignoreCase = true)

    private fun readDynScriptCrossCheck(koin: Koin): Boolean =
        readDynScriptEngine(koin).equals("dual", ignoreCase = true)

    private fun resolvePinnedKeys(koin: Koin): DynScriptPinnedKeys {
        val rootKeys = readCsvProperty(koin, "risk.dynscript.root_pubkeys")
        val signingKeys = readCsvProperty(koin, "risk.dynscript.signing_pubkeys")
        // The fallback applies only when both lists are empty. If only one property is set, the
        // other list stays empty and is not taken from BAKED.
        if (rootKeys.isEmpty() && signingKeys.isEmpty()) {
            return DynScriptPinnedKeys.BAKED
        }
        return DynScriptPinnedKeys(rootKeys, signingKeys)
    }

    private companion object
}
