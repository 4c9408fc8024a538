/*
 * Holds shared composable lambdas for player content slots. Four of them draw nothing and only
 * fill slots, and one draws a lock icon. As top-level vals, each is a single instance reused
 * wherever it is passed.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetScope
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayLocked

internal val emptyContentLambda: @Composable () -> Unit = {}
internal val emptySecondaryContentLambda: @Composable () -> Unit = {}
/**
 * Its receiver is VideoSideSheetScope, so it fits slots typed for side-sheet content, but its body
 * is empty.
 */
internal val videoSideSheetLambda: @Composable VideoSideSheetScope.() -> Unit = {}
/**
 * Color.Unspecified keeps the vector's own colors, unlike the white tint used by the bottom-bar
 * icons.
 */
internal val lockedLambda: @Composable () -> Unit = {
  Icon(imageVector = AppIcons.PlayLocked, contentDescription = "锁定", tint = Color.Unspecified)
}
/**
 * The RowScope receiver lets it fill row-scoped slots while adding no children.
 */
internal val rowScopeLambda: @Composable RowScope.() -> Unit = {}
