/*
 * Renders the skin store from a SkinStoreRouter that is already decoded. It builds five
 * navigator-bound callbacks and a ViewModel initializer derived from the router, then passes them
 * all to SkinStoreScreen. No back stack entry is read here.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.shared.presentation.screen.skinstore.SkinStoreScreen
import com.yy.myuko.shared.presentation.screen.skinstore.SkinStoreViewModel

internal class SkinStoreRouteContent(
    private val navigator: MyukoNavigator,
    private val router: SkinStoreRouter,
) {
    @Composable
    operator fun invoke() {
        val onSkinStoreBack = remember(navigator) { skinStoreBackAction(navigator) }

        val onSkinStoreItemClick = remember(navigator) { skinStoreItemClickAction(navigator) }

        val onSkinStoreVip = remember(navigator) { skinStoreVipAction(navigator) }

        val onSkinStoreWelfare = remember(navigator) { skinStoreWelfareAction(navigator) }

        val onSkinStoreMembership = remember(navigator) { skinStoreMembershipAction(navigator) }

        // Keyed on router, so a different router produces a new initializer lambda.
        val skinStoreViewModelInitializer = remember(router) { skinStoreInitializer(router) }

        // viewModel runs the initializer only when no SkinStoreViewModel exists yet for the
        // current owner. Later compositions get the existing instance, even if the initializer has
        // changed.
        SkinStoreScreen(
            onSkinStoreBack,
            onSkinStoreItemClick,
            onSkinStoreVip,
            onSkinStoreWelfare,
            onSkinStoreMembership,
            viewModel<SkinStoreViewModel>(
                initializer = skinStoreViewModelInitializer,
            ),
        )
    }
}
