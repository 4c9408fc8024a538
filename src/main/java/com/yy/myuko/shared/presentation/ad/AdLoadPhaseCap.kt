package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.core.platform.currentTimeMillis

/**
 * 广告加载阶段的超时护栏配置：单阶段上限、可选总截止以及两个阶段锚点。
 */
class AdLoadPhaseCap(

    /** 单阶段上限(ms)。*/
    val capMs: Long,

    /** 等待阶段一已启动。*/
    val awaitLoadStarted: suspend () -> Unit,

    /** 等待广告即将展示。*/
    val awaitAlive: suspend () -> Unit,

    /** 总等待截止(ms)，null 表示无总截止。*/
    val totalCapMs: Long? = null,

    /** 槽位编码，[onCapHit] 回报时透传，缺省 null。*/
    val slotCode: String? = null,

    /** 是否启用启动门，缺省 false。*/
    val startupGate: Boolean = false,

    /** 计时用的时钟(ms)，默认取系统当前时间。*/
    val nowMs: () -> Long = { currentTimeMillis() },

    /** 上限命中时的回调，默认 no-op。*/
    val onCapHit: (AdLoadCapHit) -> Unit = {}
)
