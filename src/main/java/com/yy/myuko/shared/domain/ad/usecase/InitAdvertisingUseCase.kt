/*
 * Bootstraps the advertising SDK at startup and records the outcome in the shared
 * AdvertisingState. On supported platforms it fetches ad slots from the repository, retrying while
 * the channel is disconnected, and checks that the list is non-empty and carries some non-empty
 * appSdkId. The SDK ready gate must then pass before the slots and appSdkId are written as the
 * bootstrap result. When a boot prewarm is wired, it runs concurrently in the same coroutineScope
 * and is handed the fetched slots. Failures end the bootstrap early and mark ads unavailable,
 * except a failed fetch while an appSdkId is already bound.
 */
package com.yy.myuko.shared.domain.ad.usecase

import arrow.core.getOrElse

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdBootPrewarm
import com.yy.myuko.shared.domain.ad.AdClientInitializer
import com.yy.myuko.shared.domain.ad.AdRepository
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.common.STARTUP_PREFETCH_RETRY_BACKOFF_MS
import com.yy.myuko.shared.domain.common.isChannelDisconnected
import com.yy.myuko.shared.domain.common.retryWhileChannelDisconnected

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 广告SDK初始化
 *
 * 流程：
 * 1. 检查平台是否支持广告（不支持 → Unsupported，跳过初始化）
 * 2. 调用 getSlots 获取 appSdkId 和广告位配置
 * 3. 获取失败、广告位列表为空或没有 appSdkId → Unavailable
 * 4. 初始化广告SDK组件
 * 5. 平台 SDK 初始化成功后写入 bootstrap 结果（广告位 + appSdkId）
 */
class InitAdvertisingUseCase(
  private val repo: AdRepository,
  private val state: AdvertisingState,
  private val initializer: AdClientInitializer,
  private val preloadCoordinator: AdPreloadCoordinator,
  // 初始化失败时短路广告位，避免未 ready 的 SDK 被使用。
  private val adSdkReadyGate: AdSdkReadyGate,
  // 冷启动提前预热（AdBootPrewarm）。null = 未启用。
  private val bootPrewarm: AdBootPrewarm?,
) {

  private val log = logger("InitAdvertisingUseCase")

  /**
   * Suspends until both the prewarm job and the network bootstrap have finished, because both run
   * inside one coroutineScope.
   */
  suspend operator fun invoke() {
    // 不支持广告的平台：跳过 SDK 初始化与 getSlots 请求
    if (!initializer.isSupported()) {
      log.i { "平台未接入广告 SDK,标记 Unsupported,跳过广告初始化" }
      state.markAdsUnsupported()
      return
    }

    // 冷启动提前预热未接线（null）：直接走网络 bootstrapFromNetwork
    val boot = bootPrewarm
    if (boot == null) {
      bootstrapFromNetwork()
      return
    }

    // 已接线：并行执行冷启动预热；失败只记日志，按现状继续
    coroutineScope {
      launch {
        try {
          boot.run()
        } catch (cancellation: CancellationException) {
          // Rethrown so that scope cancellation still propagates; otherwise the catch-all below
          // would log and swallow it.
          throw cancellation
        } catch (e: Throwable) {
          log.w(e) { "AdBoot 冷启提前备异常,按现状继续" }
        }
      }
      // 网络 bootstrap；成功拿到 slots 后会交给预热（onSlotsFetched）
      bootstrapFromNetwork()
    }
  }

  private suspend fun bootstrapFromNetwork() {
    val bootPrewarm = bootPrewarm
    // The owner is read before the fetch, so onSlotsFetched gets the owner as it was at start even
    // if it changes during retries.
    val resolvedOwner = bootPrewarm?.currentOwner()

    // 通道断开时按退避重试 getSlots；首次重试（attempt==1）时先标记广告不可用
    val slots = retryWhileChannelDisconnected(
      { error -> isChannelDisconnected(error) },
      onRetry = { attempt, delayMs, error ->
        if (attempt == 1 && state.appSdkId == null) state.markAdsUnavailable()
        log.w {
          "getSlots 通道断开," +
            "${delayMs}ms 后第 $attempt/${STARTUP_PREFETCH_RETRY_BACKOFF_MS.size} 次重试: $error"
        }
      },
    ) { repo.getSlots(null) }.getOrElse { error ->
      log.w { "getSlots failed,跳过广告初始化: $error" }
      // If the state already holds an appSdkId, a failed fetch leaves the existing ad setup in
      // place.
      if (state.appSdkId == null) state.markAdsUnavailable()
      return@bootstrapFromNetwork
    }
    // 记录本次下发的 slots。
    state.markSlotsDelivered(slots)
    // 透传给预热（附带启动时的 owner）。
    bootPrewarm?.onSlotsFetched(slots, resolvedOwner)
    if (slots.isEmpty()) {
      log.w { "getSlots 返回空,跳过广告初始化" }
      state.markAdsUnavailable()
      return@bootstrapFromNetwork
    }
    log.d {
      "getSlots 返回 ${slots.size} 个槽位: " +
        slots.joinToString(" | ") { "code=${it.code} appSdkId='${it.appSdkId}' placementId='${it.placementId}' placementIdPortrait='${it.placementIdPortrait}' shouldShow=${it.shouldShow}" }
    }
    // 取第一个非空的 appSdkId
    val appSdkId = slots.firstOrNull { it.appSdkId.isNotEmpty() }?.appSdkId
    if (appSdkId.isNullOrEmpty()) {
      log.w { "所有 slot 的 appSdkId 都缺失,跳过广告初始化" }
      state.markAdsUnavailable()
      return@bootstrapFromNetwork
    }

    // 平台侧 SDK 初始化；失败时不写入 bootstrap 结果，所有广告位将 short-circuit，
    // 避免 loadAd 用未 initialize 的 SDK。
    if (!adSdkReadyGate(appSdkId)) {
      log.i { "广告 SDK 初始化未成功,跳过 setBootstrapResult,所有广告位将 short-circuit" }
      state.markAdsUnavailable()
      return@bootstrapFromNetwork
    }

    // SDK 初始化成功才写入 bootstrap 结果；已有 appSdkId 时沿用已有值。
    val boundAppId = state.appSdkId ?: appSdkId
    state.setBootstrapResult(slots, boundAppId)
    // The mismatch check uses the freshly delivered appSdkId, not boundAppId.
    if (bootPrewarm != null && bootPrewarm.cacheAppIdMismatch(appSdkId)) {
      log.w { "AdBoot cache=stale reason=app_id_changed,清空预热池,本进程不再预热" }
      preloadCoordinator.abandonPool()
    }
    // 把 slots 交给预加载协调器作为配置观察点。
    preloadCoordinator.onConfigObserved(slots)
    log.d { "广告 SDK 初始化完成: appSdkId=$appSdkId, slots=${slots.size}" }
  }
}
