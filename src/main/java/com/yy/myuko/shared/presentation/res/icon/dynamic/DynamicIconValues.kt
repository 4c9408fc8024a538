/*
 * Draws vector icons whose fills depend on colors, by one of two paths. When
 * LocalBannerHeaderLiveColors holds a value, drawing goes to BannerHeaderThemedIcon, and its
 * lambda builds the vector from the color scheme it is given. Otherwise each icon resolves its
 * colors against MyukoTheme, builds the vector once per color combination and draws it with Icon.
 * Every color parameter is nullable but defaults to Color.Unspecified, so a theme color is used
 * only when a caller passes null explicitly.
 */
package com.yy.myuko.shared.presentation.res.icon.dynamic

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayDanmakuOpened
import com.yy.myuko.shared.presentation.res.icon.VipRedeem1
import com.yy.myuko.shared.presentation.res.icon.dynamic.bangdan.BangdanBlock
import com.yy.myuko.shared.presentation.res.icon.VipGradientIcon
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerHeaderThemedIcon
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalBannerHeaderLiveColors

// region BangdanBlock

@Composable
fun BangdanBlockIcon(
    brandColor: Color? = Color.Unspecified,
    textAndIconColorPrimary: Color? = Color.Unspecified,
    tint: Color? = Color.Unspecified,
) {
    // This is read on every composition. A non-null value sends the icon through the banner header
    // path, and a null value falls back to the app theme. In the banner path each colorScheme
    // selector runs only for an argument that is null, because of the elvis operator.
    val view = LocalBannerHeaderLiveColors.current
    if (view != null) {
        // Inside a live banner header the icon follows the header's own color scheme
        BannerHeaderThemedIcon(
            view,
            "BangdanBlockIcon",
            arrayOf(brandColor, textAndIconColorPrimary),
        ) { colorScheme ->
            AppIcons.BangdanBlock(
                primaryColor = brandColor ?: colorScheme { it.brandColor },
                secondaryColor =
                    textAndIconColorPrimary
                        ?: colorScheme { it.textAndIconColorPrimary },
            )
        }
    } else {
        // The elvis operator replaces only null. If the argument is left out, Color.Unspecified
        // goes straight into the vector builder.
        val resolvedBrandColor = brandColor ?: MyukoTheme.colorScheme.brandColor
        val resolvedTextAndIconColorPrimary = textAndIconColorPrimary
            ?: MyukoTheme.colorScheme.textAndIconColorPrimary
        // This is keyed on the resolved colors, so the ImageVector is rebuilt only when one of
        // them changes, for example when a theme switch changes brandColor. Otherwise it is reused
        // across recompositions.
        val resolved =
            remember(resolvedBrandColor, resolvedTextAndIconColorPrimary) {
                AppIcons.BangdanBlock(
                    primaryColor = resolvedBrandColor,
                    secondaryColor = resolvedTextAndIconColorPrimary
                )
            }
        // Setting tint to Color.Unspecified makes Icon apply no color filter. The vector keeps its
        // own fills instead of being flattened to one color.
        Icon(
            imageVector = resolved,
            contentDescription = "BangdanBlockIcon",
            tint = Color.Unspecified
        )
    }
}

// endregion

// region PlayDanmakuOpened

@Composable
fun PlayDanmakuOpenedIcon(brandColor: Color? = Color.Unspecified) {
    // This icon has no banner header path, so a null brandColor is always resolved against
    // MyukoTheme.
    val resolvedBrandColor = brandColor ?: MyukoTheme.colorScheme.brandColor
    val resolved =
        remember(resolvedBrandColor) {
            AppIcons.PlayDanmakuOpened(badgeTint = resolvedBrandColor)
        }
    Icon(
        imageVector = resolved,
        contentDescription = "PlayDanmakuOpenedIcon",
        tint = Color.Unspecified
    )
}

// endregion

// region Vip

@Composable
fun VipIcon(
    brandColor: Color? = Color.Unspecified,
    textAndIconColorPrimary: Color? = Color.Unspecified,
    tint: Color? = Color.Unspecified,
) {
    // This follows the same two-path structure as BangdanBlockIcon but builds the gradient VIP
    // vector.
    val view = LocalBannerHeaderLiveColors.current
    if (view != null) {
        // Inside a live banner header the icon follows the header's own color scheme
        BannerHeaderThemedIcon(
            view,
            "VipIcon",
            arrayOf(brandColor, textAndIconColorPrimary),
        ) { colorScheme ->
            AppIcons.VipGradientIcon(
                brandColor = brandColor ?: colorScheme { it.brandColor },
                textAndIconColorPrimary =
                    textAndIconColorPrimary ?: colorScheme { it.textAndIconColorPrimary },
            )
        }
    } else {
        val resolvedBrandColor = brandColor ?: MyukoTheme.colorScheme.brandColor
        val resolvedTextAndIconColorPrimary = textAndIconColorPrimary
            ?: MyukoTheme.colorScheme.textAndIconColorPrimary
        val resolved =
            remember(resolvedBrandColor, resolvedTextAndIconColorPrimary) {
                AppIcons.VipGradientIcon(
                    brandColor = resolvedBrandColor,
                    textAndIconColorPrimary = resolvedTextAndIconColorPrimary
                )
            }
        Icon(imageVector = resolved, contentDescription = "VipIcon", tint = Color.Unspecified)
    }
}

// endregion

// region VipRedeem1

@Composable
fun VipRedeem1Icon(
    brandColor: Color? = Color.Unspecified,
    bgColorPage: Color? = Color.Unspecified,
    tint: Color? = Color.Unspecified,
) {
    // The array passed below holds the raw arguments, including any nulls, not the resolved
    // colors. The second color here is bgColorPage rather than textAndIconColorPrimary.
    val view = LocalBannerHeaderLiveColors.current
    if (view != null) {
        // Inside a live banner header the icon follows the header's own color scheme
        BannerHeaderThemedIcon(
            view,
            "VipRedeem1Icon",
            arrayOf(brandColor, bgColorPage),
            Modifier.requiredSize(88.dp, 99.dp),
        ) { colorScheme ->
            AppIcons.VipRedeem1(
                primary = brandColor ?: colorScheme { it.brandColor },
                secondary = bgColorPage ?: colorScheme { it.bgColorPage },
            )
        }
    } else {
        val resolvedBrandColor = brandColor ?: MyukoTheme.colorScheme.brandColor
        val resolvedBgColorPage = bgColorPage ?: MyukoTheme.colorScheme.bgColorPage
        // The vector is rebuilt only when the brand color or page background color changes.
        val resolved =
            remember(resolvedBrandColor, resolvedBgColorPage) {
                AppIcons.VipRedeem1(
                    primary = resolvedBrandColor,
                    secondary = resolvedBgColorPage
                )
            }
        // requiredSize fixes the icon at 88 by 99 dp whatever the parent's constraints, matching
        // the modifier given to the banner header path.
        Icon(
            imageVector = resolved,
            contentDescription = "VipRedeem1Icon",
            modifier = Modifier.requiredSize(88.dp, 99.dp),
            tint = Color.Unspecified
        )
    }
}

// endregion
