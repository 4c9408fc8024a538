package com.yy.myuko.shared.domain.playback.usecase

/** 卡顿前刚发生的切换操作：sub 为归因子类，ev 为证据片段。 */
data class StallOp(val sub: String, val ev: String)
