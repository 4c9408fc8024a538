package com.yy.myuko.shared.data.perf

import com.yy.myuko.shared.data.config.api.ClientConfigApi

/** The remote ad backoff switch `ad.backoff.enabled`: on unless it reads exactly `"0"`. */
class AdBackoffConfigRepository(
    private val api: ClientConfigApi,
) {
    fun current(): Boolean = api.resolveCachedOrNull()?.get("ad.backoff.enabled")?.trim() != "0"

    suspend fun refresh() {
        api.fetchConfig()
    }
}
