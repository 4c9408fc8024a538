/*
 * Two composables draw the home banner in a fixed built-in style by forwarding every argument, in
 * order, to BannerStyleContent. They differ only in which BuiltinBannerStyles entry they pass, and
 * both pass null as the sixth argument.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel

@Composable
fun HomeBannerBlur(
    maxHeightDp: Dp,
    banners: List<BannerUiModel>,
    indicator: (@Composable (Int, Int) -> Unit)? = null,
    categoryContent: CategoryContentUiModel? = null,
    onClicked: (event: HomeUiEvent) -> Unit,
) {
    // Arguments are positional, so this order must match BannerStyleContent's parameters; the
    // sixth is fixed at null, so callers of this wrapper cannot set it.
    BannerStyleContent(
        BuiltinBannerStyles.blur,
        maxHeightDp,
        banners,
        indicator,
        categoryContent,
        null,
        onClicked,
    )
}

@Composable
fun HomeBannerSolid(
    maxHeightDp: Dp,
    banners: List<BannerUiModel>,
    indicator: (@Composable (Int, Int) -> Unit)? = null,
    categoryContent: CategoryContentUiModel? = null,
    onClicked: (event: HomeUiEvent) -> Unit,
) {
    // Same call as the blur wrapper except for the style entry, so the two banners can only differ
    // through that style.
    BannerStyleContent(
        BuiltinBannerStyles.solid,
        maxHeightDp,
        banners,
        indicator,
        categoryContent,
        null,
        onClicked,
    )
}
