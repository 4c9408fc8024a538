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
        // Keyed on navigator: each callback is rebuilt only when navigator changes, keeping the
        // same instance across recompositions.
        val onSkinStoreBack = remember(navigator) { skinStoreBackAction(navigator) }

        val onSkinStoreItemClick = remember(navigator) { skinStoreItemClickAction(navigator) }

        val onSkinStoreAction2 = remember(navigator) { skinStoreAction2(navigator) }

        val onSkinStoreAction3 = remember(navigator) { skinStoreAction3(navigator) }

        val onSkinStoreAction4 = remember(navigator) { skinStoreAction4(navigator) }

        // viewModel calls this initializer only when no SkinStoreViewModel exists for the current
        // owner, so a new router does not replace an existing view model.
        val onSkinStoreAction5 = remember(router) { skinStoreInitializer(router) }

        SkinStoreScreen(
            onSkinStoreBack,
            onSkinStoreItemClick,
            onSkinStoreAction2,
            onSkinStoreAction3,
            onSkinStoreAction4,
            viewModel<SkinStoreViewModel>(
                initializer = onSkinStoreAction5,
            ),
        )
    }
}
