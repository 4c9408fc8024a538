package com.yy.myuko.shared.presentation.screen.welfare

/**
 * 每日签到区块标题栏的纯数据快照。
 *
 * [statusText] 为标题右侧的状态文案。[emphasisNumbers] 为 title 中需强调着色的数字，
 * 为空时 title 整串按普通样式显示。
 */
public data class DailySignInHeaderUi(
    public val statusText: String,
    public val title: String = "每日签到",
    /** title 文中按序出现的需强调着色的数字。 */
    public val emphasisNumbers: List<Int> = emptyList(),
)
