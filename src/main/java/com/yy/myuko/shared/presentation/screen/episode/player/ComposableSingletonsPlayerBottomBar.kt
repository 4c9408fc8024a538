/*
 * Holds three fixed icon lambdas for the player bottom bar. Each draws one AppIcons vector tinted
 * white with its own content description, and as a top-level val each is one shared instance.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Expand
import com.yy.myuko.shared.presentation.res.icon.PlayNext
import com.yy.myuko.shared.presentation.res.icon.PlayUp

/**
 * The white tint fixes the icon color instead of taking the surrounding content color.
 */
internal val playNextLambda: @Composable () -> Unit = {
  Icon(imageVector = AppIcons.PlayNext, contentDescription = "下一集", tint = Color.White)
}
/**
 * This has the same shape as playNextLambda; only the vector and the description change.
 */
internal val playUpLambda: @Composable () -> Unit = {
  Icon(imageVector = AppIcons.PlayUp, contentDescription = "竖屏全屏", tint = Color.White)
}
internal val expandLambda: @Composable () -> Unit = {
  Icon(imageVector = AppIcons.Expand, contentDescription = "横屏全屏", tint = Color.White)
}
