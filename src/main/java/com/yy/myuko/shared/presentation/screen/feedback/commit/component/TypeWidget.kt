/*
 * Renders a required feedback-type field that shows the current choice and opens a vertical panel
 * sheet listing the types to pick from. FeedbackTypeCheckbox holds the only local state, a
 * saveable flag for whether the sheet is shown: tapping the field sets it, and the sheet's dismiss
 * callback clears it. Choosing a row in FeedbackTypeSheet reports the type through onClick and
 * then asks the sheet to hide. The selection itself is not stored here, so the caller must pass
 * the chosen type back as selectedType before the field text and the row check marks change.
 */
package com.yy.myuko.shared.presentation.screen.feedback.commit.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.feedback.model.FeedbackType
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRightSmall
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.PanelCard
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.PanelCardItems
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.PanelCheckRow
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPanelSheet

@Composable
fun FeedbackTypeCheckbox(
    types: List<FeedbackType>,
    selectedType: FeedbackType?,
    modifier: Modifier = Modifier,
    onClick: (FeedbackType) -> Unit,
) {
    // rememberSaveable keeps the open or closed state of the sheet across recomposition and
    // saved-state restoration, such as a configuration change.
    val showSheet = rememberSaveable { mutableStateOf(false) }
    // The click is disabled when types is empty, so the sheet cannot open with no rows. A null
    // interactionSource and the focus-ring-only indication mean the field shows a focus ring
    // rather than a press ripple.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorSecondaryContainer, MyukoTheme.shapes.smallMedium)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = types.isNotEmpty(),
                onClick = { showSheet.value = true }
            )
            .padding(vertical = MyukoTheme.paddings.large, horizontal = MyukoTheme.paddings.huge),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = buildAnnotatedString {
                    // The label is followed by an asterisk in the error colour, which marks the
                    // field as required.
                    append("反馈类型")
                    withStyle(
                        style = SpanStyle(
                            color = MyukoTheme.colorScheme.errorColor,
                            fontWeight = FontWeight.Medium
                        ),
                        block = { append("*") }
                    )
                },
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no selection, this shows the placeholder string, and both the text and the
                // arrow tint use the disabled colour. Once a type is chosen, both switch to the
                // primary colour and the text shows the type's name.
                Text(
                    text = selectedType?.name ?: "请选择",
                    color = if (selectedType == null) {
                        MyukoTheme.colorScheme.textAndIconColorDisabled
                    } else {
                        MyukoTheme.colorScheme.textAndIconColorPrimary
                    },
                    style = MyukoTheme.typography.bodyMedium
                )
                Icon(
                    imageVector = AppIcons.ArrowRightSmall,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (selectedType == null) {
                        MyukoTheme.colorScheme.textAndIconColorDisabled
                    } else {
                        MyukoTheme.colorScheme.textAndIconColorPrimary
                    },
                )
            }
        }
    }
    // The sheet takes the visibility flag and a dismiss lambda that clears it. Its content
    // receives hideSheet, which is used to close the sheet from inside after a choice.
    VerticalPanelSheet(showSheet.value, { showSheet.value = false }) { hideSheet ->
        FeedbackTypeSheet(types, selectedType) {
            // The choice goes to the caller before the sheet is asked to hide, so the parent can
            // update selectedType while the sheet closes.
            onClick(it)
            hideSheet {}
        }
    }
}

@Composable
private fun FeedbackTypeSheet(
    types: List<FeedbackType>,
    selectedType: FeedbackType?,
    onClick: (FeedbackType) -> Unit,
) {
    PanelCard {
        PanelCardItems {
            items(types) {
                // A row is marked when it equals selectedType. A null selectedType marks no row,
                // and the sheet itself keeps no selection.
                val selected = it == selectedType
                FeedbackTypeSheetItem(it, selected, onClick = { onClick(it) })
            }
        }
    }
}

@Composable
private fun FeedbackTypeSheetItem(
    type: FeedbackType,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selected row draws its name in the brand colour with medium weight. The other rows use
    // the primary colour with normal weight.
    PanelCheckRow(selected = selected, onClick = onClick) {
        Text(
            text = type.name,
            color = if (selected)
                MyukoTheme.colorScheme.brandColor
            else
                MyukoTheme.colorScheme.textAndIconColorPrimary,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            style = MyukoTheme.typography.bodyMedium
        )
    }
}
