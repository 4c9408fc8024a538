package com.yy.myuko.shared.presentation.screen.main.home.component.vip

import androidx.compose.runtime.Composable
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.model.GuideUiModel

/**
 * 接收 Guide 配置与点击回调；目前不渲染任何内容。
 */
@Composable
fun HomeVipRow(
    model: GuideUiModel? = null,
    onClick: (HomeUiEvent) -> Unit,
) {
}
