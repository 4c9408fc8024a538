/*
 * Declares every action the caching-episode detail screen handles. These are episode and footer
 * updates pushed in from outside, taps on an episode or the bulk button, the edit and delete
 * controls, and the retry flow. In that flow a precheck result leads to a tip, a confirm or a
 * direct retry, and RetryCompleted reports an optional error message.
 */
package com.yy.myuko.shared.presentation.screen.download

/** 缓存中页动作：点击分集（暂停 / 继续 / 播放 / 重试）、批量控件、编辑与删除、重试预检结果。 */
sealed interface CachingEpisodeDetailAction {
    /** 数据库发来的最新缓存中分集。 */
    data class UpdateEpisodes(val episodes: List<CachingEpisodeUi>) : CachingEpisodeDetailAction

    data class EpisodeClicked(val partId: Long) : CachingEpisodeDetailAction

    data object BulkActionClicked : CachingEpisodeDetailAction

    data class UpdateStorageFooter(val text: String?) : CachingEpisodeDetailAction

    /** Exactly one outcome is set: a tip, a confirm dialog, or a retry without confirm. */
    data class RetryPrechecked(
        val partId: Long,
        val tipMessage: String?,
        val needsConfirm: Boolean,
        val retryWithoutConfirm: Boolean,
    ) : CachingEpisodeDetailAction

    data class ConfirmRetry(val partId: Long) : CachingEpisodeDetailAction

    data class RetryCompleted(val partId: Long, val errorMessage: String?) : CachingEpisodeDetailAction

    data object EnterEditMode : CachingEpisodeDetailAction

    data object ExitEditMode : CachingEpisodeDetailAction

    /**
     * Carries only the partId, so the same action both adds the episode to the selection and
     * removes it.
     */
    data class ToggleEpisodeSelection(val partId: Long) : CachingEpisodeDetailAction

    data object ToggleSelectAll : CachingEpisodeDetailAction

    data object RequestDelete : CachingEpisodeDetailAction

    data object ConfirmDelete : CachingEpisodeDetailAction
}
