/*
 * Models the states of a home category's content area: idle, first load, error, or one of three
 * content states. The content states carry the shown content, page index, a more-pages flag and an
 * automatic-load generation counter, along with failure flags. Paging is gated by canLoadMore,
 * which holds only in Loaded when a renderable Guess module exists and hasMore is true.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.runtime.Stable
import androidx.compose.runtime.internal.StabilityInferred
import com.yy.myuko.shared.domain.home.model.VideoModuleSource
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.isRenderable

@Stable
sealed interface CategoryContentState {
    @StabilityInferred(parameters = 1)
    data object Idle : CategoryContentState

    @StabilityInferred(parameters = 1)
    data object Loading : CategoryContentState

    @Stable
    sealed interface Content : CategoryContentState {
        val content: CategoryContentUiModel
        val pageIndex: Int
        val hasMore: Boolean
        val automaticLoadGeneration: Int
        /**
         * Refreshing or LoadingMore always yield false even with hasMore true, so a second page
         * load cannot start while one is running.
         */
        val canLoadMore: Boolean
            get() = this is Loaded && hasGuessModule && hasMore
        /**
         * False for an empty module list; a Guess module that is not renderable does not count.
         */
        val hasGuessModule: Boolean
            get() = content.videoModules.any { module ->
                module.source == VideoModuleSource.Guess && module.isRenderable
            }

        @StabilityInferred(parameters = 1)
        data class Loaded(
            override val content: CategoryContentUiModel,
            override val pageIndex: Int = 1,
            override val hasMore: Boolean = true,
            override val automaticLoadGeneration: Int = 0,
            val refreshFailed: Boolean = false,
            val loadMoreFailed: Boolean = false
        ) : Content

        @StabilityInferred(parameters = 1)
        data class Refreshing(
            override val content: CategoryContentUiModel,
            override val pageIndex: Int = 1,
            override val hasMore: Boolean = true,
            override val automaticLoadGeneration: Int = 0,
            val showFailureTip: Boolean = false,
            val refreshFailed: Boolean = false
        ) : Content

        /**
         * Unlike the other content states it has no defaults, so each paging field must be copied
         * from the state it replaces.
         */
        @StabilityInferred(parameters = 1)
        data class LoadingMore(
            override val content: CategoryContentUiModel,
            override val pageIndex: Int,
            override val hasMore: Boolean,
            override val automaticLoadGeneration: Int,
            val refreshFailed: Boolean
        ) : Content
    }

    @StabilityInferred(parameters = 1)
    data class Error(val message: String) : CategoryContentState
}
