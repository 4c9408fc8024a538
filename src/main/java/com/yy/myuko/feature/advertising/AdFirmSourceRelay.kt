package com.yy.myuko.feature.advertising

import com.windmill.sdk.WMAdSourceStatusListener
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo

/**
 * Transparent forwarding wrapper for [WMAdSourceStatusListener]: feeds [AdFirmBreaker] and [Abi32EmptyPlacements]
 * with source start / success / fail events, then forwards every callback to [delegate]. Feed errors are only logged.
 */
internal class AdFirmSourceRelay(
    /** Placement id; when null, the placement id of the callback is used. */
    private val placementId: String?,
) : WMAdSourceStatusListener {
    /** Listener receiving every forwarded callback (nullable). */
    @Volatile
    var delegate: WMAdSourceStatusListener? = null

    private val lock = Any()

    /** loadIds seen in the current load, capped at 32 (the oldest is dropped first). */
    private val loadIds = LinkedHashSet<String>()

    /**
     * loadIds of a failed aggregate, kept until [discard] hands them to [AdFirmBreaker.discard]. Capped at 32.
     */
    private val hangWatch = LinkedHashSet<String>()

    /**
     * Keys of sources with a synthesized failure; their real callbacks are not fed to [AdFirmBreaker].
     * Cleared when it grows over 128.
     */
    private val forced = HashSet<String>()

    /**
     * Keys of synthesized failures skipped because the firm is filtered for the placement; used to log only once.
     * Cleared when it grows over 128.
     */
    private val skipped = HashSet<String>()

    /**
     * A null loadId interpolates as "null", so all such sources of one network share a key.
     */
    private fun isForced(adInfo: AdInfo): Boolean = synchronized(lock) { forced.contains(key(adInfo)) }

    /** Common key: loadId#networkId. */
    private fun key(adInfo: AdInfo): String = "${adInfo.loadId}#${adInfo.networkId}"

    private fun noteEmpty(adInfo: AdInfo) {
        Abi32EmptyPlacements.onSourceStart(placementId ?: adInfo.placementId, adInfo.networkId)
    }

    /**
     * Synthesizes a failure for this firm when [AdFirmBreakerHook.debugFail] lists it. Returns true when a synthetic
     * event was fed.
     */
    private fun synthesize(adInfo: AdInfo): Boolean {
        // The spec is read and parsed again on every start, so a changed spec applies to the next
        // source.
        val spec = AdFirmBreakerHook.debugFail() ?: return false
        val kind = AdFirmFailSpec.parse(spec)[adInfo.networkId] ?: return false
        // Firm filtered out for this placement: log once, synthesize nothing.
        if (adInfo.networkId in Abi32NetworkFilter.filteredFirmIds(adInfo.placementId)) {
            // add returns true only for a new key, so each key logs once. Once the set is emptied
            // past 128, keys may log again.
            if (synchronized(lock) { if (skipped.size > 128) skipped.clear(); skipped.add(key(adInfo)) }) {
                toBidDebugLogger.i { "ad_firm_fail skip firm=${adInfo.networkId} kind=${kind.wire} loadId=${adInfo.loadId} placementId=${adInfo.placementId} reason=filtered" }
            }
            return false
        }
        // Synthesize only once per key.
        if (!synchronized(lock) { if (forced.size > 128) forced.clear(); forced.add(key(adInfo)) }) {
            return false
        }
        toBidDebugLogger.i { "ad_firm_fail synth firm=${adInfo.networkId} kind=${kind.wire} loadId=${adInfo.loadId}" }
        // Tracked before feeding, so discard and the aggregate calls include this loadId.
        track(adInfo)
        // HANG has no code: only a start is fed, no failure follows.
        val code = AdFirmFailSpec.syntheticCode(kind)
        // Returning true makes onAdSourceLoadStart skip its own real start, so HANG feeds exactly
        // one start.
        if (code == null) AdFirmBreaker.onSourceStart(adInfo) else AdFirmBreaker.onSourceFailed(adInfo, code, null, null)
        return true
    }

    /** Stores the loadId; an empty or null loadId is skipped. */
    private fun track(adInfo: AdInfo) {
        val loadId = adInfo.loadId?.takeIf { it.isNotEmpty() } ?: return
        // Insertion order makes first() the oldest, and re-adding an existing id keeps its old
        // position.
        synchronized(lock) { loadIds.add(loadId); while (loadIds.size > MAX) loadIds.remove(loadIds.first()) }
    }

    /** Discards all tracked and hang-watched loadIds in [AdFirmBreaker]. */
    fun discard() {
        // Both sets are copied and cleared under the lock, and AdFirmBreaker is called outside it.
        // An id in both sets is passed once.
        val ids = synchronized(lock) { (loadIds + hangWatch).toList().also { loadIds.clear(); hangWatch.clear() } }
        runCatching { AdFirmBreaker.discard(ids) }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
    }

    override fun onAdSourceBiddingFailed(adInfo: AdInfo, errorMessage: WindMillError) {
        // Skipped for forced keys, so AdFirmBreaker does not also see the real outcome of a
        // synthesized source.
        runCatching { if (!isForced(adInfo)) AdFirmBreaker.onSourceFailed(adInfo, errorMessage.errorCode, errorMessage.extraErrorCode, errorMessage.message) }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
        delegate?.onAdSourceBiddingFailed(adInfo, errorMessage)
    }

    override fun onAdSourceBiddingStart(adInfo: AdInfo) {
        // Each feed has its own runCatching, so a throw in one skips neither the other feed nor
        // the delegate call.
        runCatching { noteEmpty(adInfo) }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
        runCatching { synthesize(adInfo) }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
        delegate?.onAdSourceBiddingStart(adInfo)
    }

    override fun onAdSourceBiddingSuccess(adInfo: AdInfo) {
        runCatching { if (!isForced(adInfo)) AdFirmBreaker.onSourceSuccess(adInfo) }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
        delegate?.onAdSourceBiddingSuccess(adInfo)
    }

    override fun onAdSourceLoadFailed(adInfo: AdInfo, errorMessage: WindMillError) {
        runCatching { if (!isForced(adInfo)) AdFirmBreaker.onSourceFailed(adInfo, errorMessage.errorCode, errorMessage.extraErrorCode, errorMessage.message) }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
        delegate?.onAdSourceLoadFailed(adInfo, errorMessage)
    }

    override fun onAdSourceLoadStart(adInfo: AdInfo) {
        runCatching { noteEmpty(adInfo) }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
        runCatching {
            track(adInfo)
            // A synthesized or forced source is not started again.
            if (!synthesize(adInfo) && !isForced(adInfo)) AdFirmBreaker.onSourceStart(adInfo)
        }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
        delegate?.onAdSourceLoadStart(adInfo)
    }

    override fun onAdSourceLoadSuccess(adInfo: AdInfo) {
        runCatching { if (!isForced(adInfo)) AdFirmBreaker.onSourceSuccess(adInfo) }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
        delegate?.onAdSourceLoadSuccess(adInfo)
    }

    /**
     * Feeds an aggregate failure: the tracked loadIds move to [hangWatch] (capped at 32) and are passed to
     * [AdFirmBreaker.onAggregateFailed].
     */
    fun onAggregateFailed() {
        runCatching {
            Abi32EmptyPlacements.onAggregateFailed(placementId)
        }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
        val ids = synchronized(lock) {
            loadIds.toList().also {
                loadIds.clear()
                hangWatch.addAll(it)
                // Example: 30 watched ids plus 5 new ones give 35, so the 3 oldest are dropped.
                while (hangWatch.size > MAX) hangWatch.remove(hangWatch.first())
            }
        }
        runCatching { AdFirmBreaker.onAggregateFailed(ids) }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
    }

    /** Feeds an aggregate success and discards the tracked loadIds in [AdFirmBreaker]. */
    fun onAggregateSucceeded() {
        runCatching {
            Abi32EmptyPlacements.onAggregateSucceeded(placementId)
        }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
        // hangWatch is left alone; only discard() releases those ids.
        val ids = synchronized(lock) { loadIds.toList().also { loadIds.clear() } }
        runCatching { AdFirmBreaker.discard(ids) }.onFailure { toBidDebugLogger.w { "ad_firm_breaker feed failed: ${it.message}" } }
    }

    private companion object {
        const val MAX = 32
    }
}
