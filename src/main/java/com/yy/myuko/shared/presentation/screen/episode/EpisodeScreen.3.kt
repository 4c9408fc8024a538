package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.russhwolf.settings.Settings
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.shared.data.danmaku.local.DanmakuEnabledMirror
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.GetDanmakuConfigUseCase
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.ad.rememberTaskRewardSlotVerdict
import com.yy.myuko.shared.presentation.membership.component.rememberCurrentMembership
import com.yy.myuko.shared.presentation.screen.episode.layout.watchAdVipBannerSlot
import com.yy.myuko.shared.presentation.screen.episode.layout.WatchAdVipBannerSlot
import com.yy.myuko.shared.presentation.screen.episode.layout.watchAdVipRewardAvailable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import org.koin.mp.KoinPlatform

// Whether the watch-ad VIP banner slot is shown, so the enter placeholder can reserve its space.
// Without a view model, the state and login state are resolved once from Koin.
@Composable
private fun rememberEnterPlaceholderBannerReserved(model: EpisodeViewModel?): Boolean {
  val state: EpisodeState =
    if (model != null) stateCollectAsStateWithLifecycle(model).value
    else
      remember {
        // Any Koin failure or missing runner counts as no rewarded ad being available.
        val runner = runCatching { KoinPlatform.getKoin().getOrNull<AdTaskRewardRunner>() }.getOrNull()
        EpisodeState.Idle(
          isRewardedAdAvailable = runner?.isRewardedAdAvailable() ?: false,
        )
      }
  val loginState: LoginState? =
    if (model != null) model.loginState.collectAsStateWithLifecycle().value
    else
      remember {
        // Null when the use case is not registered or its lookup throws.
        runCatching { KoinPlatform.getKoin().getOrNull<ObserveLoginStateUseCase>()?.current() }
          .getOrNull()
      }
  val networkMonitor = remember { KoinPlatform.getKoin().getOrNull<DownloadNetworkMonitor>() }
  // With no network monitor, the device counts as online, so being offline never hides the slot
  // here.
  val isOnline =
    networkMonitor
      ?.isOnline()
      ?.collectAsStateWithLifecycle()
      ?.value
      ?: true
  val bannerCache = remember { KoinPlatform.getKoin().getOrNull<WatchAdVipBannerDecisionCache>() }
  val membership = rememberCurrentMembership(true)
  val taskRewardVerdict = rememberTaskRewardSlotVerdict()
  val active = state as? EpisodeState.Active
  val watchAdVipTaskAvailable =
    watchAdVipRewardAvailable(
      isRewardedAdAvailable = state.isRewardedAdAvailable,
      taskRewardSlotOff = taskRewardVerdict.off,
    )
  // The `== true` checks make every non-Active state count as unsettled, not exhausted and not
  // failed.
  val quotaSettled = active?.vipAdQuotaSettled == true
  val adQuotaExhausted = active?.isVipAdQuotaExhausted == true
  val detailRemoved = isDetailRemoved(state)
  val vipAdEntryVisible = active?.vipAdEntryVisible
  val cachedDecision =
    bannerCache?.get(watchAdVipBannerCacheKey(loginState, membership))
  val quotaLoadFailed = active?.vipAdQuotaLoadFailed == true
  return watchAdVipBannerSlot(
    watchAdVipTaskAvailable = watchAdVipTaskAvailable,
    quotaSettled = quotaSettled,
    adQuotaExhausted = adQuotaExhausted,
    detailRemoved = detailRemoved,
    membership = membership,
    isOnline = isOnline,
    vipAdEntryVisible = vipAdEntryVisible,
    cachedDecision = cachedDecision,
    quotaLoadFailed = quotaLoadFailed,
  ) != WatchAdVipBannerSlot.Hidden
}

/**
 * File-level, so one decision is shared by every placeholder in the process and outlives any
 * composition.
 */
private var lastEnterPlaceholderBannerReserved: Boolean? = null

// Reuses the last decision unless a transition asks for a fresh one or none is known yet.
@Composable
private fun rememberEnterPlaceholderBannerReservedStaged(
  model: EpisodeViewModel?,
  isDetailPlayTransition: Boolean,
): Boolean {
  val cached = lastEnterPlaceholderBannerReserved
  // The fresh calculation sits in a conditional branch, so its remembered state is dropped
  // whenever the branch is skipped.
  if (isDetailPlayTransition || cached == null) {
    val fresh = rememberEnterPlaceholderBannerReserved(model)
    // Written only after the composition commits, so an abandoned composition never replaces the
    // cached decision.
    SideEffect { lastEnterPlaceholderBannerReserved = fresh }
    return fresh
  }
  return cached
}

/**
 * Danmaku-enabled flag for the enter placeholder.
 *
 * Seeded from [lastKnownDanmakuEnabled] or the persisted mirror; while [isDetailPlayTransition]
 * holds, it follows the live [GetDanmakuConfigUseCase] value and writes it back to both.
 */
private var lastKnownDanmakuEnabled: Boolean? = null

@Composable
private fun rememberEnterPlaceholderDanmakuEnabled(
  isDetailPlayTransition: Boolean = true,
): Boolean {
  val mirror = remember {
    // Lazy, so the mirror and its Settings are built only when first read: for seeding without a
    // last-known value, or on a transition write.
    lazy {
      runCatching {
        KoinPlatform.getKoin().getOrNull<Settings.Factory>()?.let { DanmakuEnabledMirror(it) }
      }.getOrNull()
    }
  }
  val seeded =
    remember {
      val lastKnown = lastKnownDanmakuEnabled
      resolvePlaceholderDanmakuEnabled(
        lastKnown,
        if (lastKnown == null) mirror.value else null,
      )
    }
  // Without a transition the seed is final, and the config flow is never remembered or collected.
  if (!isDetailPlayTransition) return seeded

  val danmakuEnabledFlow: Flow<Boolean> = remember {
    KoinPlatform.getKoin().getOrNull<GetDanmakuConfigUseCase>()
      ?.invoke()
      ?.map { it.enabled }
      ?.distinctUntilChanged()
      ?.catch { }
      ?: emptyFlow()
  }
  // Starts from the seed, so the first frame shows the seeded value, not a default.
  val danmakuEnabled = danmakuEnabledFlow.collectAsStateWithLifecycle(initialValue = seeded)
  SideEffect {
    lastKnownDanmakuEnabled = danmakuEnabled.value
    mirror.value?.write(danmakuEnabled.value)
  }
  return danmakuEnabled.value
}

// True when the previously rendered mode and [renderedScreenMode] form a landscape fullscreen exit.
@Composable
fun rememberEnteredFromFullscreenExit(renderedScreenMode: ScreenMode): Boolean {
  val memo = remember { RenderedScreenModeMemo() }
  // Compares against the mode from the last committed composition, before the memo is updated.
  val enterForFullscreenExit = isLandscapeFullscreenExit(memo.mode, renderedScreenMode)
  SideEffect { memo.mode = renderedScreenMode }
  return enterForFullscreenExit
}
