package com.yy.myuko.shared.presentation.ad

/**
 * 激励激活中断确认弹窗的视觉参数（纯 Kotlin，无 Compose 依赖）。
 */
data class RewardAbandonConfirmStyle(
    // MARK: 主标题
    val title: String,
    val titleSizeSp: Float,
    val titleColorArgb: Int,
    // MARK: 副强提示
    val body: String,
    val bodySizeSp: Float,
    val bodyColorArgb: Int,
    // MARK: 按钮字号
    val buttonSizeSp: Float,
    // MARK: 左按钮（继续观看激励）
    val continueText: String,
    val continueColorArgb: Int,
    val continueMedium: Boolean,
    // MARK: 右按钮（退出）
    val exitText: String,
    val exitColorArgb: Int,
    val exitMedium: Boolean,
)
