package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

// Lays out the two skip-locate buttons side by side when the wider label fits, otherwise stacks them.
@Composable
private fun SkipPanelLocateButtonPair(
  label: String,
  label2: String,
  selected: Boolean,
  onFirstClick: () -> Unit,
  onSecondClick: (() -> Unit)?,
  onThirdClick: (() -> Unit)?,
) {
  val textMeasurer = rememberTextMeasurer()
  val textStyle = MyukoTheme.typography.labelLarge
  val buttonHorizontalPadding = MyukoTheme.paddings.medium
  val buttonSpacing = MyukoTheme.paddings.medium
  val density = LocalDensity.current

  BoxWithConstraints(
    modifier = Modifier.fillMaxWidth(),
    propagateMinConstraints = false,
  ) {
    // Both buttons get equal width, so the wider label, measured on one line, decides whether the
    // pair fits.
    val labelWidth =
      with(density) {
        listOf(label, label2)
          .maxOf { textMeasurer.measure(it, textStyle, maxLines = 1).size.width }
          .toDp()
      }
    val canFitSideBySide =
      skipLocateButtonsFitSideBySide(
        maxWidth,
        labelWidth,
        buttonHorizontalPadding,
        buttonSpacing,
      )
    // Both buttons run onFirstClick when selected and differ only in their alt handler. The same
    // modifier is applied to each.
    val item: @Composable (Modifier) -> Unit = { itemModifier ->
      SkipPanelLocateButton(
        label = label,
        selected = selected,
        onClick = onFirstClick,
        onAltClick = onThirdClick,
        modifier = itemModifier,
      )
      SkipPanelLocateButton(
        label = label2,
        selected = selected,
        onClick = onFirstClick,
        onAltClick = onSecondClick,
        modifier = itemModifier,
      )
    }

    if (canFitSideBySide) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(buttonSpacing),
        verticalAlignment = Alignment.Top,
      ) {
        // With weight(1f), each button takes half the row width minus the spacing.
        item(Modifier.weight(1f))
      }
    } else {
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        horizontalAlignment = Alignment.Start,
      ) {
        item(Modifier.fillMaxWidth())
      }
    }
  }
}

@Composable
private fun SkipPanelLocateButton(
  label: String,
  selected: Boolean,
  onClick: () -> Unit,
  onAltClick: (() -> Unit)? = null,
  modifier: Modifier = Modifier,
) {
  val tokens = MyukoTheme.colorScheme
  // Dropping the minimum interactive size to zero removes Material's enforced touch-target
  // padding, so the 32dp minimum height is what actually sizes the button.
  CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
    // When not selected, a click goes to onAltClick; with no alt handler the button is disabled,
    // so the empty lambda never runs.
    OutlinedButton(
      onClick = if (selected) onClick else onAltClick ?: { },
      modifier = modifier.heightIn(min = 32.dp),
      enabled = selected || onAltClick != null,
      shape = CircleShape,
      colors =
        ButtonDefaults.outlinedButtonColors(
          containerColor = Color.Transparent,
          contentColor = if (selected) tokens.brandColor else tokens.brandColorActive,
          disabledContainerColor = Color.Transparent,
          disabledContentColor = tokens.brandColorActive,
        ),
      border =
        BorderStroke(
          1.dp,
          if (selected) tokens.brandColor else tokens.brandColorBorder,
        ),
      contentPadding =
        PaddingValues(
          horizontal = MyukoTheme.paddings.medium,
          vertical = MyukoTheme.paddings.extraSmall,
        ),
    ) {
      // The icon is decorative because the label text carries the meaning.
      Icon(
        imageVector = skipLocateIcon,
        contentDescription = null,
        modifier = Modifier
          .size(14.dp)
          .testTag("skip_locate_icon"),
        tint = LocalContentColor.current,
      )
      Spacer(modifier = Modifier.width(4.dp))
      // Up to two lines lets a long label wrap inside a narrow button instead of being cut off.
      Text(
        text = label,
        color = LocalContentColor.current,
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = MyukoTheme.typography.labelLarge,
      )
    }
  }
}
