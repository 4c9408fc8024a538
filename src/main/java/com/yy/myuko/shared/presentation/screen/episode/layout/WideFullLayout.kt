package com.yy.myuko.shared.presentation.screen.episode.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.shared.presentation.component.exchange.ExchangeBottomSheet

/**
 * The landscape fullscreen layout: the page's player fills the screen; while [isExchangeVisible]
 * the coin exchange opens over it (the player meanwhile collapses its controls), and dismissing it
 * goes to [onExchangeDismissRequest].
 */
@Composable
fun WideFullLayout(
    playerContent: @Composable (Modifier) -> Unit,
    isExchangeVisible: Boolean,
    onExchangeDismissRequest: () -> Unit,
) {
    Box(
        Modifier.fillMaxSize().background(Color.Black).testTag("episode_wide_full_layout"),
        contentAlignment = Alignment.Center,
    ) {
        playerContent(Modifier.fillMaxSize())
    }
    ExchangeBottomSheet(
        visible = isExchangeVisible,
        onDismiss = onExchangeDismissRequest,
        onMembershipExchanged = onExchangeDismissRequest,
    )
}

/** 右侧详情栏宽度：可用宽度的四分之一，限制在 340dp 到 460dp 之间。 */
fun episodeWideContentWidth(maxWidth: Dp): Dp = (maxWidth * 0.25f).coerceIn(340.dp, 460.dp)
