package com.yy.myuko.shared.domain.ad

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory holder for advertising slot config and SDK init status.
 *
 * A random [adSessionId] is minted on construction.
 */
class AdvertisingState {
    /** Per-instance random id (16 hex characters). */
    val adSessionId: String = Uuid.random().toString().replace("-", "").take(16)

    private val _slots = MutableStateFlow<Map<String, AdSlotConfig>>(emptyMap())
    private val slots: StateFlow<Map<String, AdSlotConfig>> = _slots.asStateFlow()

    private val _initStatus = MutableStateFlow<AdInitStatus>(AdInitStatus.Loading)
    val initStatus: StateFlow<AdInitStatus> = _initStatus.asStateFlow()

    /**
     * Slots passed to the most recent [markSlotsDelivered], keyed by code.
     * Null until the first delivery.
     */
    private val _deliveredSlots = MutableStateFlow<Map<String, AdSlotConfig>?>(null)
    val deliveredSlots: StateFlow<Map<String, AdSlotConfig>?> = _deliveredSlots.asStateFlow()

    /**
     * Volatile so a read of appSdkId on another thread sees the latest write from
     * setBootstrapResult or markSdkReady.
     */
    @Volatile
    private var _appSdkId: String? = null
    val appSdkId: String? get() = _appSdkId

    /**
     * An unknown slot yields false, since the null lookup is not equal to true.
     */
    fun shouldShow(slot: AdSlot): Boolean = _slots.value[slot.code]?.shouldShow == true

    /** Cooldown for [slot], in seconds. 0 if unknown. */
    fun coolDownSeconds(slot: AdSlot): Int = _slots.value[slot.code]?.coolDownSeconds ?: 0

    fun placementId(slot: AdSlot): String? = _slots.value[slot.code]?.placementId

    /** Whether [slot] requires server-to-server verification. Null if the slot is unknown. */
    fun s2sVerifyOrNull(slot: AdSlot): Boolean? = _slots.value[slot.code]?.s2sVerify

    /** Portrait-orientation placement id for [slot]. Null if the slot is unknown or declares none. */
    fun placementIdPortrait(slot: AdSlot): String? = _slots.value[slot.code]?.placementIdPortrait

    /** Whether [slot] is withheld according to the delivered slots. */
    fun isSlotWithheld(slot: AdSlot): Boolean =
        isSlotWithheldBy(_deliveredSlots.value, slot.code)

    fun setBootstrapResult(
        slots: List<AdSlotConfig>,
        appSdkId: String,
    ) {
        // Replaces the whole map; with duplicate codes the last config wins.
        _slots.value = slots.associateBy { it.code }
        // Set before the status becomes Ready, so a collector reacting to Ready reads the new id.
        _appSdkId = appSdkId
        _initStatus.value = AdInitStatus.Ready
    }

    /** Marks ads as not supported in this build. */
    fun markAdsUnsupported() {
        _initStatus.value = AdInitStatus.Unsupported
    }

    /** Marks ads as unavailable. */
    fun markAdsUnavailable() {
        _initStatus.value = AdInitStatus.Unavailable
    }

    /** Marks the SDK as ready with the given app SDK id; the slot config is left unchanged. */
    fun markSdkReady(appSdkId: String) {
        // Same order as setBootstrapResult: id first, then Ready.
        _appSdkId = appSdkId
        _initStatus.value = AdInitStatus.Ready
    }

    /** Records [slots] as the delivered slots, keyed by code. */
    fun markSlotsDelivered(slots: List<AdSlotConfig>) {
        // Replaces rather than merges; an empty list yields an empty map, not null.
        _deliveredSlots.value = slots.associateBy { it.code }
    }
}

/** A slot is withheld once slots were delivered and [code] is not among them. */
internal fun isSlotWithheldBy(delivered: Map<String, AdSlotConfig>?, code: String): Boolean =
    delivered != null && code !in delivered
