/*
 * Wires up the capability scheduler and, when a capability bridge is bound, the ad render-proof
 * coordinator, pulling every dependency from the Koin root scope and skipping or degrading quietly
 * when one is absent. doRunning picks a background scope and launches wire as startup work. wire
 * builds and starts the scheduler, installs the coordinator and ties foreground re-runs to the
 * lifecycle. Jobs, the owned scope and the scheduler are kept in volatile fields so doStopping can
 * tear them down in reverse order from another thread.
 */
package com.yy.myuko.application.risk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.russhwolf.settings.Settings
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.launchStartupWork
import com.yy.myuko.application.startup.startupBackgroundScope
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.riskcollector.binding.CapabilityBinding
import com.yy.myuko.feature.riskcollector.capability.CapabilityScheduler
import com.yy.myuko.feature.riskcollector.capability.DnsEnvPort
import com.yy.myuko.feature.riskcollector.capability.SoCapabilityBridge
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProofCoordinatorRegistry
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProofReporter
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProofSigner
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderSignalSource
import com.yy.myuko.shared.domain.ad.renderproof.NoopAdRenderProofReporter

import io.ktor.client.HttpClient

import java.security.SecureRandom

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.koin.core.Koin
import com.yy.myuko.feature.deviceinfo.DeviceProvider

class CapabilityExtender : KoinLifecycleExtender {
  private val log = logger("Capability")
  private val renderProofLog = logger("AdRenderProof")

  @Volatile private var bootJob: Job? = null
  @Volatile private var foregroundJob: Job? = null
  @Volatile private var ownedScope: CoroutineScope? = null
  @Volatile private var scheduler: CapabilityScheduler? = null

  /**
   * One SecureRandom shared by every nonce request from the scheduler and the coordinator.
   */
  private val nonceRandom = SecureRandom()

  /** 32 位 hex 随机 nonce,供 scheduler 与 render-proof coordinator 的 nonceProvider 使用. */
  private fun clientNonce(): String {
    val alphabet = "0123456789abcdef"
    val sb = StringBuilder(32)
    // Each pick is nextInt(16), an index into the 16-symbol alphabet, so the result carries 32 × 4
    // = 128 random bits.
    repeat(32) { sb.append(alphabet[nonceRandom.nextInt(alphabet.length)]) }
    return sb.toString()
  }

  /** 逗号分隔 property 读取 + trim + 去空; property 缺失或读取失败 ⇒ 空 list. */
  private fun readCsvProperty(koin: Koin, key: String): List<String> {
    // Any property type is accepted through toString; for example "a, ,b," becomes ["a", "b"], and
    // a thrown lookup becomes "".
    val raw = runCatching { koin.getProperty<Any>(key)?.toString() }.getOrNull().orEmpty()
    return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
  }

  /** scope 为启动任务所在协程(取消即中止装配);runScope 承载 scheduler 与前台补跑. */
  private fun wire(scope: CoroutineScope, koin: Koin, runScope: CoroutineScope, appScope: Boolean) {
    try {
      val httpClient =
        koin.scopeRegistry.rootScope.getOrNull<HttpClient>() ?: run {
          log.i { "skip: no HttpClient" }
          return
        }

      val settingsFactory =
        koin.scopeRegistry.rootScope.getOrNull<Settings.Factory>() ?: run {
          log.i { "skip: no Settings.Factory" }
          return
        }
      // 任务验签公钥;空时 scheduler 照常启动,但任务验签不过 ⇒ 不执行(fail-closed).
      val taskPubKeys = readCsvProperty(koin, "capability.task.signing_pubkeys")
      if (taskPubKeys.isEmpty()) {
        log.w {
          "baked 公钥待填(capability.task.signing_pubkeys 空)——scheduler 已起且真轮询,但任务验签不过⇒暂不执行(fail-closed)"
        }
      } else {
        log.i { "baked 公钥已就位(signing=${taskPubKeys.size})" }
      }

      // 安全 appId 非数字时回落 0.
      val appId = resolveSecurityAppId(koin)
      val clientConfigApi = koin.scopeRegistry.rootScope.getOrNull<ClientConfigApi>()
      // The check runs before every fetch, including fetches made later by the coordinator. Once
      // the run scope is cancelled, each call throws CancellationException. A missing
      // ClientConfigApi yields a null config.
      val configSource = suspend {
        runScope.ensureActive()
        clientConfigApi?.fetchConfig()
      }
      val soBridge = koin.scopeRegistry.rootScope.getOrNull<SoCapabilityBridge>()
      // channel is passed empty and adSlotIdProvider null. An appId such as "abc" fails
      // toLongOrNull and becomes 0L.
      val sched =
        CapabilityBinding.assembleScheduler(
          httpClient = httpClient,
          settingsFactory = settingsFactory,
          config = configSource,
          signingPubKeys = taskPubKeys,
          appId = appId.toLongOrNull() ?: 0L,
          channel = "",
          clock = { currentTimeMillis() },
          nonceProvider = { clientNonce() },
          adSlotIdProvider = null,
          soBridge = soBridge,
          // 能力桥在场才声明 ad_render_proof 能力
          capabilities = if (soBridge != null) listOf("ad_render_proof" to 1) else emptyList(),
          rdicInvoker = koin.scopeRegistry.rootScope.getOrNull<RdicInvoker>(),
          rdicSessionAuthority = koin.scopeRegistry.rootScope.getOrNull<RdicSessionAuthority>(),
          dnsEnvPort = koin.scopeRegistry.rootScope.getOrNull<DnsEnvPort>(),
        )
      // Cancellation is rechecked after assembly so a stop that arrives while assembling never
      // starts the scheduler. The exception is rethrown by the first catch below.
      synchronized(this) {
        scope.ensureActive()
        // The scheduler is stored before start so doStopping can still reach it even if start
        // throws.
        scheduler = sched
        sched.start(runScope)
      }
      log.i {
        "能力插件调度已启动(冷启 60s + 每 6h; scope=${if (appScope) "app级" else "本地"}; " +
          "主开关关时零网络、端点未上线时每轮拉空无操作)"
      }

      // === render-proof coordinator ===
      // 仅当能力桥在场才安装;安装失败只记日志,不影响 scheduler(fail-open).
      if (soBridge != null) {
        // runCatching keeps a failing coordinator from undoing the scheduler that is already
        // running.
        runCatching {
          AdRenderProofCoordinatorRegistry.install(
            DefaultAdRenderProofCoordinator(
              capabilityBridge = soBridge,
              configSource = { configSource() },
              backgroundScope = runScope,
              nonceProvider = { clientNonce() },
              reporter = koin.scopeRegistry.rootScope.getOrNull<AdRenderProofReporter>() ?: NoopAdRenderProofReporter,
              signalSource = koin.scopeRegistry.rootScope.getOrNull<AdRenderSignalSource>(),
              blobSigner = koin.scopeRegistry.rootScope.getOrNull<AdRenderProofSigner>(),
              identity =
                renderProofIdentity(koin) { msg ->
                  renderProofLog.w { msg }
                },
            ),
          )
          log.i { "render-proof coordinator 已安装(事件喂 grant/sample/reward;闸控 observe)" }
        }.onFailure { log.w(it) { "render-proof coordinator 安装失败(fail-open)" } }
      }

      // === 前台补跑 ===
      // 有 LifecycleOwner 时回到前台即补跑;没有则只靠 60s/6h 轮询.
      val app = koin.scopeRegistry.rootScope.getOrNull<LifecycleOwner>()
      if (app != null) {
        // repeatOnLifecycle calls triggerNow each time the owner reaches STARTED and cancels
        // that block when the owner drops below it. The job is stored so doStopping can end the
        // loop.
        foregroundJob = synchronized(this) {
          scope.ensureActive()
          runScope.launch {
            app.repeatOnLifecycle(Lifecycle.State.STARTED) { sched.triggerNow() }
          }
        }
      } else {
        log.i { "no LifecycleOwner ⇒ 无前台补跑,仅靠 60s/6h 轮询" }
      }
    } catch (c: CancellationException) {
      // Cancellation must propagate to end the startup job. Every other error is only logged.
      throw c
    } catch (t: Throwable) {
      log.w(t) { "wiring failed (fail-open)" }
    }
  }

  override fun doRunning(context: KoinBootContext) {
    val koin = context.koin
    val scope =
      startupBackgroundScope(koin) {
        // This lambda is the only place ownedScope is set, so a null ownedScope afterwards means
        // the scope came from startupBackgroundScope itself.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).also { ownedScope = it }
      }
    bootJob =
      scope.launchStartupWork("CapabilityExtender", StartupDispatchers.Default) {
        // Because appScope is computed from ownedScope, it is true only when the shared scope was
        // used.
        wire(this, koin, scope, appScope = (ownedScope == null))
      }
  }

  override fun doStopping(context: KoinBootContext) {
    synchronized(this) {
      // Cancelling the boot job first stops any wiring still in progress.
      bootJob?.cancel()
      bootJob = null
      scheduler?.stop()
      foregroundJob?.cancel()
      foregroundJob = null
      // Only a scope this class created is cancelled. A shared scope is left running for its other
      // users.
      ownedScope?.cancel()
      ownedScope = null
      scheduler = null
    }
  }

  private companion object
}

/** 安全 appId（启动属性 `api.security.appId`），没有时为 ""。 */
internal fun resolveSecurityAppId(koin: Koin): String =
    runCatching { koin.getProperty<String>("api.security.appId") }.getOrNull()?.trim().orEmpty()

/** 渲染证明的署名：安全 appId 与设备 id；缺任一项时经 [warn] 记一行，仍以空串署名。 */
internal fun renderProofIdentity(koin: Koin, warn: (String) -> Unit): AdRenderProofIdentity {
    val appId = resolveSecurityAppId(koin)
    val deviceId = runCatching { koin.scopeRegistry.rootScope.getOrNull<DeviceProvider>()?.deviceId }.getOrNull().orEmpty()
    if (appId.isEmpty() || deviceId.isEmpty()) {
        warn("render-proof identity incomplete: appId=${appId.isNotEmpty()} deviceId=${deviceId.isNotEmpty()}")
    }
    return AdRenderProofIdentity(appId, deviceId)
}
