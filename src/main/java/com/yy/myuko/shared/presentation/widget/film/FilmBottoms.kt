/*
 * Draws white overlays at the bottom-left of a film card. BottomPlayCount shows an icon with the
 * play count, and BottomScore shows the score. Each fills its parent and pads inward, so its
 * position depends on the size of the container it is placed in. getCustomFontFamily supplies the
 * Medium-weight font used for the score.
 */
package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.yy.myuko.core.lang.extension.toTenThousandString
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.din_medium
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.LoadMore3
import com.yy.myuko.shared.presentation.widget.SingleText
import org.jetbrains.compose.resources.Font

@Composable
fun BottomPlayCount(film: FilmUiModel) {
    // fillMaxSize together with BottomStart content alignment pins the row to the host box's
    // bottom-left corner, inset by medium horizontal and small vertical padding.
    Box(
        modifier = Modifier.fillMaxSize()
            .padding(
                PaddingValues(
                    horizontal = MyukoTheme.paddings.medium,
                    vertical = MyukoTheme.paddings.small
                )
            ),
        contentAlignment = Alignment.BottomStart
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription marks the icon as decorative, so only the adjacent count
            // text describes the overlay.
            Icon(imageVector = AppIcons.LoadMore3, contentDescription = null, tint = Color.White)
            SingleText(
                text = film.playCount.toTenThousandString() + "万播放数",
                style = MyukoTheme.typography.labelLarge.copy(color = Color.White)
            )
        }
    }
}

@Composable
fun BottomScore(film: FilmUiModel) {
    Box(
        modifier = Modifier.fillMaxSize()
            .padding(
                PaddingValues(
                    all = MyukoTheme.paddings.medium
                )
            ),
        contentAlignment = Alignment.BottomStart
    ) {
        // The score is printed with plain toString, and the align modifier repeats the Box's own
        // BottomStart alignment.
        SingleText(
            text = film.score.toString(),
            modifier = Modifier.align(Alignment.BottomStart),
            fontWeight = FontWeight.Medium,
            fontFamily = getCustomFontFamily(),
            style = MyukoTheme.typography.titleLarge.copy(color = Color.White)
        )
    }
}

@Composable
fun getCustomFontFamily(): FontFamily {
    // Wraps one Medium-weight font in a family so that the FontWeight.Medium requested by the
    // score text matches the weight of the loaded font.
    val font = Font(Res.font.din_medium, weight = FontWeight.Medium)
    return FontFamily(font)
}
