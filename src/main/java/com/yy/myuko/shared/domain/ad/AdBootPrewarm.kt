package com.yy.myuko.shared.domain.ad

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.usecase.AdPreloadCoordinator
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 冷启动广告预热：用上次下发并缓存的广告位快照（[AdSlotsBootCache]）在网络 getSlots 之前静默初始化
 * SDK（[AdSdkReadyGate.prewarm]）并把缓存的广告位交给预载协调器。快照须属当前用户、未超过
 * [AdBootPrewarmTiming] 的最大缓存时长，且当前用户有资格看广告；等开屏广告结束（至多
 * holdFallbackMs）后再开始，不与开屏抢 SDK。网络拿到广告位后经 [onSlotsFetched] 刷新快照。
 */
class AdBootPrewarm(
    private val cache: AdSlotsBootCache,
    private val readyGate: AdSdkReadyGate,
    private val coordinator: AdPreloadCoordinator,
    private val splashSignal: AdBootSplashSignal,
    private val userId: () -> String?,
    private val currentEligible: () -> Boolean,
    private val nowEpochMs: () -> Long = { currentTimeMillis() },
) {
    private val log = logger("AdBoot")

    /** appSdkId the prewarm initialised the SDK with; null when it did not run or failed. */
    @Volatile
    private var prewarmedAppId: String? = null

    /** Set once the network delivered slots; the prewarm is then moot and does not start. */
    @Volatile
    private var slotsFetched = false

    /** The user whose slots a fetch started now would belong to. */
    fun currentOwner(): String? = userId()

    suspend fun run() {
        val snapshot = cache.read() ?: run {
            log.i { "AdBoot cache=miss" }
            return
        }
        val age = nowEpochMs() - snapshot.savedAtEpochMs
        if (age < 0 || age > AdBootPrewarmTiming.cacheMaxAgeMs) {
            log.i { "AdBoot cache=stale age_ms=$age" }
            return
        }
        if (snapshot.ownerUserId != currentOwner()) {
            log.i { "AdBoot cache=skip reason=owner_changed" }
            return
        }
        if (!currentEligible()) {
            log.i { "AdBoot cache=skip reason=not_eligible" }
            return
        }
        val appSdkId = snapshot.slots.firstOrNull { it.appSdkId.isNotEmpty() }?.appSdkId ?: return
        // 开屏广告未结束时先让路；超时后照常开始。
        if (!slotsFetched) withTimeoutOrNull(AdBootPrewarmTiming.holdFallbackMs) { splashSignal.settled.first { it } }
        if (slotsFetched) {
            log.i { "AdBoot cache=skip reason=network_first" }
            return
        }
        if (!readyGate.prewarm(appSdkId)) {
            log.i { "AdBoot prewarm init failed, appSdkId=$appSdkId" }
            return
        }
        prewarmedAppId = appSdkId
        coordinator.onConfigObserved(snapshot.slots)
        log.d { "AdBoot prewarm done, appSdkId=$appSdkId slots=${snapshot.slots.size}" }
    }

    /** Saves the fetched [slots] for the next cold start when they still belong to the current user. */
    fun onSlotsFetched(slots: List<AdSlotConfig>, owner: String?) {
        slotsFetched = true
        if (slots.isEmpty() || owner != currentOwner()) return
        cache.write(AdSlotsBootSnapshot(ownerUserId = owner, savedAtEpochMs = nowEpochMs(), slots = slots))
    }

    /** Whether the prewarm initialised the SDK with an appSdkId other than [appSdkId]. */
    fun cacheAppIdMismatch(appSdkId: String): Boolean = prewarmedAppId.let { it != null && it != appSdkId }
}

/**
 * Whether the boot prewarm may run for this user: not while the login state is still unknown,
 * nor for an active member or when the server said the user is exempt from ads.
 */
fun adBootEligible(loginState: LoginState?, membership: CurrentMembership?, serverSaidExempt: Boolean): Boolean =
    loginState != null && loginState != LoginState.Unknown && membership !is CurrentMembership.Active && !serverSaidExempt
