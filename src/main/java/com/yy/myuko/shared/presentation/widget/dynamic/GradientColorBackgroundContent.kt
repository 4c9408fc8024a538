/*
 * Draws the gradient component's background over all available space as a base color overlaid by a
 * vertical fade from transparent to the page color.
 */
package com.yy.myuko.shared.presentation.widget.dynamic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent

@Composable
fun GradientColorBackgroundContent(component: DynamicComponent<GradientColorBackgroundProperties>) {
  Box(
      modifier = Modifier.fillMaxSize()
          .background(
              component.properties.mainColor
                  ?: MyukoTheme.colorScheme.brandColor.copy(alpha = 0.5f)
          )
          .background(
              brush = Brush.verticalGradient(
                  0f to Color.Transparent,
                  component.properties.percent to MyukoTheme.colorScheme.bgColorPage
              )
          )
  )
}
