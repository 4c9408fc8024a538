package com.yy.myuko.shared.presentation.ad

/**
 * 一次广告加载阶段上限命中时的诊断快照，通过 [AdLoadPhaseCap.onCapHit] 交给调用点。
 */
data class AdLoadCapHit(

    /** 加载轮次关联 id。*/

    val correlationId: String,

    /** 槽位编码，可为 null。*/

    val slotCode: String?,

    /** 命中的阶段上限 ms。*/

    val capMs: Long,

    /** 命中时已等待的 ms。*/

    val waitedMs: Long,

    /** 总截止 ms，null 表示无总截止。*/
    val totalCapMs: Long?,

    /** 是否启用了启动门。*/
    val startupGate: Boolean
)
