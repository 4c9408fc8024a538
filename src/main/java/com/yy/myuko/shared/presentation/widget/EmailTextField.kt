/*
 * Renders an email input whose trailing slot shows the current domain suffix. Tapping the slot
 * toggles a modal bottom sheet that holds an optional note above a single-column picker of
 * suggested domains. The sheet's visibility is a local flag: the slot flips it, and dismissSheet
 * clears it. The field reports only the chosen index through onEdit and never changes the suffix
 * itself, so the caller must map the index back to suggestedDomains and pass the result in as
 * currentEmailSuffix.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.MyukoModalBottomSheet
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.arrowDownSmall

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmailTextField(
    state: TextFieldState,
    currentEmailSuffix: String,
    modifier: Modifier = Modifier,
    sheetContent: (@Composable () -> Unit)? = {
        Column(
            modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge),
        ) {
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.huge))
            SingleText(
                text = "注意！此处用于填写邮箱地址的域名部分。在邮箱文本框编辑时，你应该输入“@”以前的部分作为用户名。",
                style = MyukoTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.veryLarge))
        }
    },
    suggestedDomains: List<String> = listOf("@qq.com"),
    onEdit: (Int) -> Unit = {}
) {
    // The flag is remembered without keys, so it survives recomposition but starts again as false
    // when the composable re-enters composition.
    var showDomainSheet by remember { mutableStateOf(false) }

    InputTextField(
        state = state,
        hintText = "请输入邮箱",
        modifier = modifier,
        extractor = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The click toggles rather than only opening, so the same handler both shows and
                // hides the sheet.
                Box(
                    modifier = Modifier
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true
                        ) {
                            showDomainSheet = !showDomainSheet
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        SingleText(
                            text = currentEmailSuffix
                        )
                        Icon(
                            imageVector = AppIcons.arrowDownSmall,
                            contentDescription = "email-suffix",
                            modifier = Modifier.size(16.dp),
                            tint = MyukoTheme.colorScheme.textAndIconColorAverage
                        )
                    }
                }
            }
        }
    )

    // Shared by the sheet and its selection content
    val dismissSheet: () -> Unit = {
        showDomainSheet = false
    }

    // The sheet is composed only while the flag is true. A system dismiss and a confirm both clear
    // the flag through dismissSheet.
    if (showDomainSheet) {
        // The secondary page color is blended over the page color, so any transparency in it is
        // resolved against that background.
        val bcPage = MyukoTheme.colorScheme.bgColorPage
        // The picker starts at index 0 when currentEmailSuffix is not in suggestedDomains. Entries
        // must match it exactly, including the leading "@".
        MyukoModalBottomSheet(
            onDismissRequest = dismissSheet,
            shape = MyukoTheme.shapes.mediumLarge,
            containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage.compositeOver(bcPage),
        ) {
                // When sheetContent is null, nothing is drawn here. The default content supplies
                // its own top and bottom spacing.
                sheetContent?.invoke()
                // The picker has one column built from suggestedDomains, so onConfirm reads that
                // column's index as the first element. For example, with ["@qq.com", "@163.com"]
                // and current "@163.com", the initial index is [1]; confirming the first row calls
                // onEdit(0).
                SelectBottomSheetContent(
                    title = "后缀选择",
                    columns = listOf(suggestedDomains),
                    initialIndices = listOf(suggestedDomains.indexOf(currentEmailSuffix).coerceAtLeast(0)),
                    onConfirm = { newIdx ->
                        onEdit(newIdx.first())
                        dismissSheet()
                    },
                    onDismissRequest = dismissSheet,
                    modifier = if (sheetContent == null) {
                        // Without the note above it, the picker needs its own vertical spacing
                        // from the sheet's edges.
                        Modifier.padding(vertical = MyukoTheme.paddings.huge)
                    } else {
                        Modifier
                    }
                )
        }
    }
}
