/*
 * Lists the given privilege cells for a membership level on a rounded container card. The title
 * names the target level, or reads "会员特权" without one. Each cell becomes one row with its name
 * filling the left and its value at the right end. The footnote closes the card.
 */
package com.yy.myuko.shared.presentation.screen.membercenter.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.presentation.screen.membercenter.PrivilegeCell
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * 会员特权卡：[targetLevel] 档的前几项特权（名称与取值），底部附 [footnote] 提示。
 */
@Composable
fun MemberPrivilegeCard(
    cells: List<PrivilegeCell>,
    targetLevel: MembershipLevel?,
    footnote: String,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MyukoTheme.colorScheme
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorScheme.bgColorContainer, MyukoTheme.shapes.medium)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null targetLevel falls back to the generic title instead of an empty name.
        SingleText(
            targetLevel?.let { "${it.name}特权" } ?: "会员特权",
            fontWeight = FontWeight.Bold,
            color = colorScheme.textAndIconColorPrimary,
        )
        cells.forEach { cell ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // The weighted name takes the remaining width, so the value stays right-aligned.
                SingleText(cell.name, modifier = Modifier.weight(1f), color = colorScheme.textAndIconColorPrimary)
                SingleText(cell.value, color = colorScheme.textAndIconColorSecondary)
            }
        }
        // The footnote is always drawn, even when it is blank.
        SingleText(footnote, color = colorScheme.textAndIconColorSecondary)
    }
}
