package com.yy.myuko.shared.presentation.screen.welfare

/**
 * 每日签到格的样式语义（纯数据）。
 */
public data class DailySignInCellStyle(
    /** 格底色语义 */
    val container: SignInCellContainerTone,
    /** 标签色语义 */
    val label: SignInCellTextTone,
    /** 奖励值色语义 */
    val value: SignInCellTextTone,
    /** 是否绘制边框 */
    val bordered: Boolean,
    /** 边框是否为激活态 */
    val borderActive: Boolean,
    /** 图标是否变暗 */
    val iconDimmed: Boolean,
)
