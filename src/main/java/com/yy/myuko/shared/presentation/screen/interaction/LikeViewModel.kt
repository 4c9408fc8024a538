/*
 * Shows like notifications cache-first: the initial state comes from the loader's cached list, and
 * creation starts a background refresh that fetches the "like" messages. Each refresh outcome
 * (Updated, Unchanged, Failed, or any other event) becomes a state update that clears the spinner.
 * After Updated or Unchanged, the like session is marked read on the server and then locally in
 * both this loader and the sessions loader. Click handlers emit navigation effects only when the
 * needed ids are non-empty.
 */
package com.yy.myuko.shared.presentation.screen.interaction

import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.notification.error.NotificationError
import com.yy.myuko.shared.domain.notification.error.toFriendlyMessage
import com.yy.myuko.shared.domain.notification.model.MessageListResult
import com.yy.myuko.shared.domain.notification.model.MsgCenterData
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload
import com.yy.myuko.shared.domain.notification.usecase.GetMessagesUseCase
import com.yy.myuko.shared.domain.notification.usecase.MarkReadUseCase
import com.yy.myuko.shared.presentation.screen.msg.MessagePageCache
import com.yy.myuko.shared.presentation.screen.msg.MsgSessionsCache
import com.yy.myuko.shared.presentation.screen.msg.markAllReadLocally
import com.yy.myuko.shared.presentation.screen.msg.markSessionReadLocally
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 点赞通知 ViewModel —— 进入时先读进程内缓存,再后台拉取。
 *
 * 刷新成功后把 like 会话标已读。
 */
class LikeViewModel(
    private val loader: CacheFirstLoader<List<Notice<NoticePayload.Like>>>,
    /** 会话列表 loader —— 标已读成功后用来同步清 like 会话的未读 */
    private val sessionsLoader: CacheFirstLoader<MsgCenterData>,
) : AbsMvvmViewModel<LikeUiState, LikeEffect>(), KoinComponent {

    /** 无参构造:使用共享的单例 loader */
    constructor() : this(MessagePageCache.like, MsgSessionsCache.loader)

    /**
     * Both use cases are resolved lazily through Koin on first use, which here is inside the first
     * refresh.
     */
    private val getMessagesUseCase: GetMessagesUseCase by inject()

    private val markReadUseCase: MarkReadUseCase by inject()

    // 有缓存直接展示、关掉转圈;无缓存用默认状态等首拉
    override val initialState: LikeUiState = loader.peek()?.let {
        LikeUiState(isLoading = false, messages = it)
    } ?: LikeUiState()

    init {
        // The initialState initializer is declared above this block, so it runs first; the cache
        // peek happens before the first refresh can change the cache.
        load(CacheCheckTrigger.PageEnter)
    }

    private fun load(trigger: CacheCheckTrigger) {
        backgroundScope.launch {
            val event = loader.refresh(trigger = trigger) {
                // Only notices with a Like payload are kept, which is what makes the unchecked
                // cast below hold; only `.messages` is returned, so context and page counts never
                // reach the cache.
                getMessagesUseCase("like").map { result ->
                    MessageListResult(
                        result.context,
                        result.messages.filter { it.payload is NoticePayload.Like }.map {
                            @Suppress("UNCHECKED_CAST")
                            it as Notice<NoticePayload.Like>
                        },
                        result.totalCount,
                        result.totalPages,
                    ).messages
                }
            }
            when (event) {
                is CacheFirstEvent.Updated -> {
                    updateState {
                        it.copy(
                            isLoading = false,
                            errorMessage = null,
                            messages = mergeById(it.messages, event.value) { n -> n.id },
                        )
                    }
                    // 拉到最新 → 标已读
                    markRead()
                }
                // The cache is read again here so a screen that started empty, because peek
                // returned null at creation, can still show whatever the cache now holds;
                // non-empty state is left as is.
                CacheFirstEvent.Unchanged -> {
                    val cached = loader.peek()
                    updateState {
                        it.copy(
                            isLoading = false,
                            errorMessage = null,
                            messages = if (it.messages.isEmpty()) cached ?: emptyList() else it.messages,
                        )
                    }
                    // 暂无新通知:只收转圈,不写错误文案。
                    markRead()
                }
                is CacheFirstEvent.Failed -> {
                    // Errors that are not a NotificationError are wrapped as NetworkFailed with
                    // their toString text, so toFriendlyMessage always has a NotificationError to
                    // work on.
                    val err = event.error as? NotificationError
                        ?: NotificationError.NetworkFailed(event.error.toString())
                    updateState {
                        // 已有缓存内容 → 不盖错误卡;无缓存首载才顶错误
                        if (it.messages.isNotEmpty()) it.copy(isLoading = false)
                        else it.copy(isLoading = false, errorMessage = offlineAwareErrorText(err.toFriendlyMessage()))
                    }
                }
                else -> {
                    // For any other event the spinner is resolved only if it is still showing,
                    // filling from the cache; otherwise the state is returned unchanged.
                    val cached = loader.peek()
                    updateState {
                        if (it.isLoading) it.copy(isLoading = false, messages = cached ?: emptyList()) else it
                    }
                }
            }
        }
    }

    /**
     * Runs only after Updated or Unchanged, never after Failed. Both owners are read before the
     * server call, so the local clearing targets the owners current when marking began; a server
     * failure changes nothing locally.
     */
    private suspend fun markRead() {
        val owner = loader.currentOwner()
        val sessionsOwner = sessionsLoader.currentOwner()
        markReadUseCase.markSession("like").fold(
            ifLeft = { /* 静默 */ },
            ifRight = {
                markAllReadLocally(loader, owner)
                // 本会话未读也一并清
                markSessionReadLocally(sessionsLoader, sessionsOwner, "like")
            },
        )
    }

    /** App 回到前台时后台刷新 */
    fun onAppForeground() = load(CacheCheckTrigger.Foreground)

    fun onVideoClick(notice: Notice<NoticePayload.Like>) {
        val videoId = notice.payload.video.id
        // An empty video id emits no effect, so the tap is ignored.
        if (videoId.isEmpty()) return
        poseEffect(LikeEffect.OpenVideo(videoId))
    }

    fun onCommentClick(notice: Notice<NoticePayload.Like>) {
        val videoId = notice.payload.video.id
        val commentId = notice.payload.myComment.id
        // Both the video id and the comment id must be non-empty; if either is missing, no effect
        // is emitted.
        if (videoId.isEmpty() || commentId.isEmpty()) return
        poseEffect(LikeEffect.OpenComment(videoId, commentId))
    }

    fun retry() {
        // A retry during a load is dropped; with content on screen the refresh runs without
        // showing a spinner or clearing the list.
        if (state.value.isLoading) return
        if (state.value.messages.isEmpty()) {
            updateState { it.copy(isLoading = true, errorMessage = null) }
        }
        load(CacheCheckTrigger.Manual)
    }
}
