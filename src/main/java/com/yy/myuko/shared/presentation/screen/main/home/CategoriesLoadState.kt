package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.runtime.Immutable
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel

/**
 * Load state of the category list: this answers "which categories can we show",
 * not "what have we loaded for one of them".
 */
@Immutable
sealed interface CategoriesLoadState {
    /**
     * Loading carries no categories; an empty list is only expressed through Loaded.
     */
    data object Loading : CategoriesLoadState

    /**
     * [isBaselineFallback] has no default, so every code path that constructs a [Loaded]
     * must decide the value.
     */
    data class Loaded(
        val categories: List<CategoryUiModel>,
        val isBaselineFallback: Boolean,
    ) : CategoriesLoadState {
        // Prints only the number of categories, not the whole list.
        override fun toString(): String =
            "Loaded(categories=${categories.size}, isBaselineFallback=$isBaselineFallback)"
    }

    /**
     * Error holds just a message, so no previously loaded categories survive into it.
     */
    data class Error(val message: String) : CategoriesLoadState
}
