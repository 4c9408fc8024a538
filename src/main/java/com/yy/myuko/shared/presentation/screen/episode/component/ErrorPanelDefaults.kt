package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Sizes and colors of the player's error card (over the dark video). */
object ErrorPanelDefaults {
    /** Below this height the card drops to its short form. */
    val ShortMaxHeight = 200.dp

    /** Below this width (a third-split window) the card drops to its short form. */
    val ThirdSplitMaxWidth = 320.dp

    val PillWidth = 120.dp
    val PillHeight = 36.dp
    val LandscapePillWidth = 140.dp
    val LandscapePillHeight = 40.dp
    val MinPillWidth = 96.dp
    val CompactMinPillWidth = 72.dp
    val PillTextPadding = 12.dp
    val StackedPillGap = 8.dp
    val OuterHorizontalMargin = 16.dp
    val OuterVerticalMargin = 12.dp

    val PrimaryBackground = Color(0xFF00D5FF)
    val PrimaryPressedBackground = Color(0xFF00AACC)
    val PrimaryContent = Color.Black
    val SecondaryBackground = Color(0x33FFFFFF)
    val SecondaryPressedBackground = Color(0x55FFFFFF)
    val SecondaryContent = Color.White
    val FooterColor = Color(0x99FFFFFF)
}
