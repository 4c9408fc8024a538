/*
 * Binds the ad-related config repositories to the shared client config cache. Two are thin
 * ClientConfigSection subclasses that parse the whole map. The other two read one numeric key from
 * the cached map without any network call, clamp it to a range, and fall back to a default when
 * the key is missing, blank or not an integer.
 */
package com.yy.myuko.shared.data.config

import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.domain.ad.AdSignatureWaitCapConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotDisabledMemoConfigRepository
import com.yy.myuko.shared.domain.ad.SwitchAdPoolConfig
import com.yy.myuko.shared.domain.ad.SwitchAdPoolConfigRepository
import com.yy.myuko.shared.domain.ad.SwitchGateRememberDenyConfig
import com.yy.myuko.shared.domain.ad.SwitchGateRememberDenyConfigRepository

/**
 * current() parses the cached map with fromConfigs and falls back to Default when nothing is
 * cached; refresh() fetches.
 */
class SwitchAdPoolConfigRepositoryImpl(api: ClientConfigApi) :
    ClientConfigSection<SwitchAdPoolConfig>(api, SwitchAdPoolConfig.Default, SwitchAdPoolConfig::fromConfigs),
    SwitchAdPoolConfigRepository

class SwitchGateRememberDenyConfigRepositoryImpl(api: ClientConfigApi) :
    ClientConfigSection<SwitchGateRememberDenyConfig>(api, SwitchGateRememberDenyConfig.Default, SwitchGateRememberDenyConfig::fromConfigs),
    SwitchGateRememberDenyConfigRepository

/** Key `ad.signature_wait_cap_ms`, 500..10000 ms; 3000 ms when missing or not a number. */
class AdSignatureWaitCapConfigRepositoryImpl(
    private val api: ClientConfigApi,
) : AdSignatureWaitCapConfigRepository {
    /**
     * Example: "12000" clamps to 10000, " 200 " is trimmed and clamps to 500, and "abc" or a
     * missing key gives 3000.
     */
    override fun currentCapMs(): Long =
        api.resolveCachedOrNull()?.get(KEY)?.trim()?.toLongOrNull()?.coerceIn(500L, 10_000L) ?: DEFAULT_MS

    private companion object {
        const val KEY = "ad.signature_wait_cap_ms"
        const val DEFAULT_MS = 3_000L
    }
}

/** Key `ad.slot_disabled_memo_seconds`, at most one day; 30 min when missing or not a number. */
class AdSlotDisabledMemoConfigRepositoryImpl(
    private val api: ClientConfigApi,
) : AdSlotDisabledMemoConfigRepository {
    /**
     * The clamp applies to seconds before the multiply. Example: "120" gives 120,000 ms, "100000"
     * clamps to 86,400 and gives 86,400,000 ms, "-5" gives 0, and a missing key gives 1,800,000
     * ms.
     */
    override fun currentMaxAgeMs(): Long =
        (api.resolveCachedOrNull()?.get(KEY)?.trim()?.toLongOrNull()?.coerceIn(0L, 86_400L) ?: DEFAULT_SECONDS) * 1_000L

    /**
     * Nothing is fetched: the result is true only when the map already cached in memory or on disk
     * holds the key.
     */
    override suspend fun loadCachedIfNeeded(): Boolean = api.resolveCachedOrNull()?.containsKey(KEY) == true

    private companion object {
        const val KEY = "ad.slot_disabled_memo_seconds"
        const val DEFAULT_SECONDS = 30L * 60L
    }
}
