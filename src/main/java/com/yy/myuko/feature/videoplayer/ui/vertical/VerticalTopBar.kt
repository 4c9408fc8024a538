/*
 * Builds the vertical player's top bar as one full-width row: back button, an episode title that
 * takes the leftover width, optional definition and source buttons, and a more button. Each button
 * only passes its click to the matching callback, and the bar holds no state of its own.
 * TopBarActionLabel draws the definition text with a capped font scale.
 */
package com.yy.myuko.feature.videoplayer.ui.vertical

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Source
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

@Composable
internal fun TopBarActionLabel(text: String) {
  // Only fontScale is replaced and the original density is kept, so dp sizes stay the same while
  // sp text stops growing past 1.3×: a system scale of 2.0 becomes 1.3, and 1.1 stays 1.1.
  val originalDensity = LocalDensity.current
  // Cap the font scale so the label stays compact in the top bar.
  CompositionLocalProvider(
    LocalDensity provides
      Density(
        density = originalDensity.density,
        fontScale = originalDensity.fontScale.coerceAtMost(1.3f),
      )
  ) {
    // softWrap false with maxLines 1 keeps the label on one line instead of wrapping inside the
    // button.
    Text(
      text = text,
      color = MyukoTheme.colorScheme.textAndIconColorPrimary,
      softWrap = false,
      maxLines = 1,
      style = MyukoTheme.typography.labelLarge,
    )
  }
}

@Composable
fun VerticalTopBar(
  episodeTitle: String,
  definitionText: String,
  onBack: () -> Unit,
  onClickDefinition: () -> Unit,
  onClickSource: () -> Unit,
  onClickMore: () -> Unit,
  showDefinition: Boolean = true,
  showSource: Boolean = true,
  modifier: Modifier = Modifier,
) {
  Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    IconButton(onClick = onBack, modifier = Modifier.size(MyukoTheme.paddings.colossal)) {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
        tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
      )
    }

    // weight(1f) gives the title all the width the buttons leave over, so a long title is
    // shortened with an ellipsis in the middle instead of pushing the buttons off the row.
    Text(
      text = episodeTitle,
      modifier = Modifier
        .weight(1f)
        .padding(end = MyukoTheme.paddings.medium),
      color = MyukoTheme.colorScheme.textAndIconColorPrimary,
      overflow = TextOverflow.MiddleEllipsis,
      maxLines = 1,
      style = MyukoTheme.typography.titleMedium,
    )

    // Both optional buttons are shown by default; hiding one lets the weighted title widen into
    // the freed space.
    if (showDefinition) {
      TextButton(
        onClick = onClickDefinition,
      ) {
        TopBarActionLabel(text = definitionText)
      }
    }

    if (showSource) {
      TextButton(
        onClick = onClickSource,
      ) {
        Icon(
          imageVector = Icons.Default.Source,
          contentDescription = null,
          tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
        )
      }
    }

    IconButton(onClick = onClickMore) {
      Icon(
        painter = rememberVectorPainter(Icons.Default.MoreVert),
        contentDescription = null,
        tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
      )
    }
  }
}
