/*
 * Keeps the home exposure switch as a StateFlow that starts true, seeds it at construction from
 * the cached client config, and overwrites it on refresh() from a fetched config. A missing key or
 * a failed cached read leaves the previous value and the default source. HomeExposureSettle is a
 * separate latch that keeps only the first value passed to it.
 */
package com.yy.myuko.shared.data.home

import com.yy.myuko.shared.data.config.api.ClientConfigApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 首页新曝光（列表预取缓存窗口）开关：配置键 `home.exposure.enabled`（"0"/"false" 为关），缺省为开。
 * [source] 说明当前值的来源：已缓存的配置为 "config"，否则 "default"。
 */
class HomeExposureConfigRepository(
    private val api: ClientConfigApi,
) {
    private val _state = MutableStateFlow(true)
    val state: StateFlow<Boolean> = _state.asStateFlow()

    @Volatile
    var source: String = "default"
        private set

    init {
        apply(runCatching { api.resolveCachedOrNull() }.getOrNull())
    }

    /** 向服务端拉一次配置并更新开关。 */
    suspend fun refresh() {
        apply(api.fetchConfig())
    }

    private fun apply(configs: Map<String, String>?) {
        val raw = configs?.get(KEY)?.trim() ?: return
        // Example: " False " is trimmed and matches ignoring case, so it turns the switch off; "1"
        // or "no" keep it on.
        _state.value = !(raw == "0" || raw.equals("false", ignoreCase = true))
        source = "config"
    }

    private companion object {
        const val KEY = "home.exposure.enabled"
    }
}

/**
 * 一个分类列表的曝光开关定值：第一次 [resolve] 的值与来源定下后不再变，免得列表中途换缓存窗口。
 */
class HomeExposureSettle {
    private var settled: Boolean? = null

    var settledSource: String = "none"
        private set

    fun resolve(allowed: Boolean, source: String): Boolean {
        settled?.let { return it }
        settled = allowed
        settledSource = source
        return allowed
    }

    fun isSettled(): Boolean = settled != null
}
