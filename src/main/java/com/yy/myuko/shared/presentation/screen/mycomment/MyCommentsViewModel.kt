/*
 * Shows the user's comments cache-first: the initial state uses the loader's cached list when one
 * exists, and construction starts a page-enter refresh at once. Each refresh runs the loader in
 * the background with the repository fetch as its source, then folds the resulting event into
 * state. Success merges the list and re-arms the offline tip gate. Failure shows an error, the
 * cached list or a one-off tip, and any other event only clears loading and error.
 */
package com.yy.myuko.shared.presentation.screen.mycomment

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import com.yy.myuko.shared.presentation.common.OfflineEntryTipGate
import com.yy.myuko.shared.presentation.common.offlineEntryTipForFailure
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 「我的评论」ViewModel —— cache-first：首屏先用 [CacheFirstLoader.peek] 的缓存，再按触发源在后台刷新。
 */
class MyCommentsViewModel(
    private val loader: CacheFirstLoader<List<Comment>> = MyCommentsCache.loader,
) : AbsMvvmViewModel<MyCommentsUiState, MyCommentsEffect>(), KoinComponent {
    internal val commentRepository: CommentRepository by inject()

    // 离线 tip 的去重闸门（`OfflineEntryTipGate.tryTake`），成功刷新后复位。
    private val offlineEntryTipGate = OfflineEntryTipGate()

    /** 有缓存时直接以缓存列表作为首屏，否则用默认状态。 */
    override val initialState: MyCommentsUiState = loader.peek()?.let {
        MyCommentsUiState(isLoading = false, comments = it)
    } ?: MyCommentsUiState()

    init {
        // Declared after the gate and initialState, so both are initialised before the first
        // refresh can use them.
        refresh(CacheCheckTrigger.PageEnter)
    }

    private fun loadErrorText(error: Any?): String {
        // A null or non-domain error, or a domain error with no generic form, falls back to the
        // fixed retry text.
        val message = (error as? DomainError)?.toGenericError()?.friendlyLoadErrorMessage()
            ?: "加载失败，请点击刷新重试"
        return offlineAwareErrorText(message)
    }

    /** 非领域错误不弹 tip；同一轮离线只弹一次。 */
    private fun offlineTipFor(error: Any?): String? {
        val generic = (error as? DomainError)?.toGenericError()
        // A null error still goes on, with a null generic error, to offlineEntryTipForFailure.
        // Only a non-null error that does not map to a generic error is silenced.
        if (error != null && generic == null) {
            return null
        }
        val tip = offlineEntryTipForFailure(generic)
        // Because of short-circuiting, the gate is consumed only when there is a tip to show. It
        // stays taken until a successful refresh resets it.
        if (tip != null && offlineEntryTipGate.tryTake()) {
            return tip
        }
        return null
    }

    /** 等到有 side effect 订阅者后再弹出 tip，避免丢失。 */
    private fun poseOfflineTip(message: String) {
        backgroundScope.launch {
            // Suspends until the subscription count first exceeds zero, then emits the message
            // once.
            sideEffectSubscriptionCount.first { it > 0 }
            poseEffect(MyCommentsEffect.ShowMessage(message))
        }
    }

    /**
     * `onAppForeground` / `retry`（及进入页面）经它驱动 [CacheFirstLoader.refresh] 并回写状态。
     */
    private fun refresh(trigger: CacheCheckTrigger) {
        backgroundScope.launch {
            // The repository fetch is handed to the loader as a lambda rather than called here.
            val event = loader.refresh(trigger = trigger) { commentRepository.getMyComments() }
            when (event) {
                is CacheFirstEvent.Updated -> {
                    offlineEntryTipGate.reset()
                    // 列表 id 稳定 → 按 id 合并。
                    updateState {
                        copy(
                            isLoading = false,
                            errorMessage = null,
                            comments = mergeById(comments, event.value, Comment::id),
                        )
                    }
                }
                is CacheFirstEvent.Failed -> {
                    // 已有内容可展示时只弹非阻塞的离线 tip。
                    if (state.value.comments.isNotEmpty() || event.cached != null) {
                        // Checked against the state before the update below. A failure on a blank
                        // screen with no cache gets the blocking error text instead of a tip.
                        offlineTipFor(event.error)?.let { poseOfflineTip(it) }
                    }
                    updateState {
                        // Example: with an empty list and a cache of three comments, the middle
                        // branch shows those three. An already shown list keeps its content and
                        // its errorMessage.
                        if (comments.isEmpty() && event.cached == null) {
                            copy(isLoading = false, errorMessage = loadErrorText(event.error))
                        } else if (comments.isEmpty()) {
                            copy(isLoading = false, comments = event.cached ?: comments)
                        } else {
                            copy(isLoading = false)
                        }
                    }
                }
                else -> {
                    // 其余结果：只收起 loading / 错误态，有缓存时用缓存列表。
                    val cached = loader.peek()
                    updateState {
                        // Already idle with no error, the same state object is returned unchanged.
                        if (!isLoading && errorMessage == null) {
                            this
                        } else {
                            copy(isLoading = false, errorMessage = null, comments = cached ?: comments)
                        }
                    }
                }
            }
        }
    }

    /** 供 App 生命周期调用：回到前台时按策略刷新。 */
    fun onAppForeground() = refresh(CacheCheckTrigger.Foreground)

    /** 重试加载（首次加载失败 / 手动重试）。 */
    fun retry() {
        updateState {
            // 空列表 → 转 loading；已有内容则静默刷新。
            if (comments.isEmpty()) copy(isLoading = true, errorMessage = null) else this
        }
        // The state update comes first, so a blank screen shows loading before the refresh starts.
        refresh(CacheCheckTrigger.Manual)
    }

    private companion object
}
