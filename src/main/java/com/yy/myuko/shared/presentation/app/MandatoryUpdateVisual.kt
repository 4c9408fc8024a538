package com.yy.myuko.shared.presentation.app

/** 纯绘制数据：不含回调/lambda */
data class MandatoryUpdateVisual(
    val kind: MandatoryVisualKind,
    val icon: MandatoryVisualIcon,
    val tone: MandatoryVisualTone,
    val tag: String,
    val title: String,
    val description: String,
    val progress: MandatoryProgressSlot,
    val subText: String?,
    val action: MandatoryActionSlot?,
)
