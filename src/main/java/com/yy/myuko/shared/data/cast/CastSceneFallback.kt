/*
 * Remembers the last scene id seen on cast events while diagnostics are on and hands it to later
 * events that carry none.
 */
package com.yy.myuko.shared.data.cast

import com.yy.myuko.shared.domain.cast.CastConnectDiag
import kotlin.concurrent.Volatile

/**
 * 投屏事件的场景兜底：事件自身拼不出场景 id（无 result）时，沿用最近一次连接结果的场景。
 * 诊断开关由 [refresh] 按客户端配置更新；开关关闭时不兜底，并丢掉记下的场景。
 */
class CastSceneFallback {
    @Volatile
    private var enabled: Boolean = false

    @Volatile
    private var lastScene: String? = null

    fun refresh(config: Map<String, String>?) {
        enabled = CastConnectDiag.enabledFrom(config)
        // Clearing here means a re-enabled switch starts with no fallback until an event brings
        // its own scene id.
        if (!enabled) lastScene = null
    }

    /** 事件的场景：自身的场景 id 优先（并记下），否则为兜底场景。 */
    fun sceneFor(attributes: Map<String, String>): String? {
        val own = castSceneId(attributes)
        if (own != null) {
            // While disabled, an event's own id is still returned but not remembered.
            if (enabled) lastScene = own
            return own
        }
        return if (enabled) lastScene else null
    }
}
