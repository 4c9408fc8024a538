/*
 * Defines the closed set of user actions that SearchScreen sends to SearchViewModel, together with
 * the hot-search load state and the suggestion row model that the screen reads from its state.
 */
package com.yy.myuko.shared.presentation.screen.search

/** 搜索页的用户操作。 */
sealed interface SearchAction {
    /** 输入框文字变化。 */
    data class UpdateSearchText(val text: String) : SearchAction

    /** 把文字填进输入框(如点联想词)。 */
    data class FillSearchText(val text: String) : SearchAction

    /** 按关键词搜索。 */
    data class Search(val keyword: String) : SearchAction

    /** 选了热搜 / 历史 / 联想中的关键词;[fillText] 非 null 时同时填进输入框。 */
    data class SelectKeyword(val keyword: String, val fillText: String? = null) : SearchAction

    /**
     * Removes every entry from the search history.
     */
    data object ClearAllHistory : SearchAction

    /**
     * Removes the single history entry equal to keyword.
     */
    data class RemoveHistory(val keyword: String) : SearchAction

    /**
     * Sets whether the history list is shown expanded.
     */
    data class SetHistoryExpanded(val expanded: Boolean) : SearchAction

    /** 从结果页回到搜索页,输入框为 [text]。 */
    data class BackToSearch(val text: String) : SearchAction

    /** 在结果页编辑关键词。 */
    data class EditSearch(val text: String) : SearchAction

    /** 回到进入搜索页前的结果页。 */
    data object BackToResult : SearchAction

    /**
     * Requests the next results page; sent when scrolling reaches the end, and by the retry and
     * load-more callbacks of the result list.
     */
    data object LoadMore : SearchAction

    /** 手动重试热搜。 */
    data object RetryHotSearch : SearchAction

    /** 恢复联网后自动刷新热搜。 */
    data object ReconnectHotSearch : SearchAction
}

/** 热搜配置的加载状态。 */
enum class HotSearchLoadState { Loading, Loaded, Failed }

/** 联想词:标题、命中片段,最多两个短标签。 */
data class SuggestUiItem(
    val title: String,
    val highlightMatch: String = "",
    val tags: List<String> = emptyList(),
)
