/*
 * Snapshot of home-screen UI state: category load status, a category index, content states keyed
 * by string, and a guide model that may be null.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.Immutable
import com.yy.myuko.shared.presentation.screen.main.home.CategoriesLoadState
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.model.GuideUiModel

/**
 * Compose treats instances as unchanging after construction, so equal states may let recomposition
 * be skipped.
 */
@Immutable
data class HomeScaffoldState(
    val categoriesLoadState: CategoriesLoadState,
    val categoryIndex: Int,
    val categoryContents: Map<String, CategoryContentState>,
    val guide: GuideUiModel?,
)
