/*
 * Passes each emitted DanmakuConfig straight to the host's onConfigEmitted, so the collector can
 * be given to a flow's collect.
 */
package com.yy.myuko.feature.danmaku.dfm

import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import kotlinx.coroutines.flow.FlowCollector

class DfmConfigCollector(
    private val host: DfmDanmakuHost,
) : FlowCollector<DanmakuConfig> {
    override suspend fun emit(config: DanmakuConfig) {
        host.onConfigEmitted(config)
    }
}
