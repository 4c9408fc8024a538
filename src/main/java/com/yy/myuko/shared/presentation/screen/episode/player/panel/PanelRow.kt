/*
 * Draws one choice row for the landscape side sheets, with optional quality and membership tags
 * after the label. Two flags set the style: primary fills the row with the brand colour and uses
 * black text, and selected without primary adds a brand outline and brand text. With neither flag
 * the row keeps a faint white fill and white text. The whole row is clickable and at least 44 dp
 * tall.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.episode.component.TooHeavyQualityTag
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.MemberAccessLabel

/**
 * One choice of a landscape side sheet: a rounded row on the dark sheet, outlined in the brand
 * color while [selected], filled with it when [primary].
 */
@Composable
fun PanelRow(
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    primary: Boolean = false,
    isVipOnly: Boolean = false,
    membershipLabel: String? = null,
    isTooHeavy: Boolean = false,
    onClick: () -> Unit,
) {
    val brand = MyukoTheme.colorScheme.brandColor
    val shape = MyukoTheme.shapes.mediumSmall
    // Order matters: clip before background and border so both follow the rounded shape, and
    // padding after clickable so the click area covers the padding too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(if (primary) brand else Color.White.copy(alpha = 0.08f))
            .then(if (selected && !primary) Modifier.border(1.dp, brand, shape) else Modifier)
            .clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current, onClick = onClick)
            .padding(horizontal = MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = when {
                // primary wins over selected, so a row that is both shows black text on the brand
                // fill with no outline.
                primary -> Color.Black
                selected -> brand
                else -> Color.White
            },
            style = MyukoTheme.typography.bodyMedium,
            maxLines = 1,
        )
        // When both tags show, the too-heavy tag comes first, each after a 4 dp gap.
        if (isTooHeavy) {
            Spacer(Modifier.width(4.dp))
            TooHeavyQualityTag()
        }
        if (isVipOnly) {
            Spacer(Modifier.width(4.dp))
            // With no membership label the tag reads VIP.
            MemberAccessLabel(text = membershipLabel ?: "VIP")
        }
    }
}
