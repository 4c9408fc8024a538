/*
 * Drives a feedback conversation screen: it shows cached replies at once, checks the newest page
 * through a cache-first loader, pages in older replies on demand and posts new replies. The first
 * state comes from the loader's cached entry for this feedback id. The init block then starts a
 * latest-page check and an avatar load, and registers the action handlers. Results from background
 * coroutines reach the screen only through updateState. One-off notices, such as error messages
 * and scroll requests, go out through poseEffect.
 */
package com.yy.myuko.shared.presentation.screen.feedback.detail

import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.domain.feedback.error.FeedbackError
import com.yy.myuko.shared.domain.feedback.error.toFriendlyMessage
import com.yy.myuko.shared.domain.feedback.model.FeedbackReply
import com.yy.myuko.shared.domain.feedback.model.FeedbackReplyListResult
import com.yy.myuko.shared.domain.feedback.model.ReplyFeedbackInput
import com.yy.myuko.shared.domain.feedback.usecase.GetFeedbackRepliesUseCase
import com.yy.myuko.shared.domain.feedback.usecase.ReplyFeedbackUseCase
import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FeedbackDetailViewModel(
    private val feedbackId: String,
    private val loader: CacheFirstLoader<FeedbackReplyListResult>,
) : AbsMviViewModel<FeedbackDetailUiState, Any, FeedbackDetailEffect>(), KoinComponent {

    /**
     * Koin resolves these use cases lazily, on first access, through the KoinComponent inject
     * delegate.
     */
    private val getRepliesUseCase: GetFeedbackRepliesUseCase by inject()
    private val replyUseCase: ReplyFeedbackUseCase by inject()
    private val getUserProfileUseCase: GetUserProfileUseCase by inject()

    /**
     * With a cached entry, the screen starts out not loading and is filled through withLatestPage;
     * without one, it uses the default state.
     */
    override val initialState: FeedbackDetailUiState = run {
        loader.peek(feedbackId)?.let { cached ->
            withLatestPage(
                FeedbackDetailUiState(isLoading = false),
                cached,
            )
        } ?: FeedbackDetailUiState()
    }

    /**
     * Convenience constructor that takes its loader from FeedbackRepliesCache.
     */
    constructor(feedbackId: String) : this(feedbackId, FeedbackRepliesCache.loader)

    init {
        checkLatestPage(CacheCheckTrigger.PageEnter)
        loadCurrentUserAvatar()

        actionHandlers.put<FeedbackDetailAction.LoadMore> {
            val current = state.value
            // Setting isLoadingMore before the launch makes a second LoadMore ignored until this
            // page settles. For example, pageIndex 2 requests page 3.
            if (!current.isLoading && !current.isLoadingMore && current.hasMore) {
                updateState { it.copy(isLoadingMore = true) }
                loadOlderPage(current.pageIndex + 1)
            }
        }

        actionHandlers.put<FeedbackDetailAction.Retry> {
            // Retry does nothing while a load runs. When content is already shown, the refresh
            // runs quietly without bringing back the spinner or clearing the view.
            if (state.value.isLoading) return@put
            val current = state.value
            if (!current.hasContent) {
                updateState { it.copy(isLoading = true, errorMessage = null) }
            }
            checkLatestPage(CacheCheckTrigger.Manual)
        }

        actionHandlers.put<FeedbackDetailAction.SendReply> { action ->
            sendReply(action.content)
        }

        actionHandlers.put<FeedbackDetailAction.Foreground> {
            checkLatestPage(CacheCheckTrigger.Foreground)
        }
    }

    private fun checkLatestPage(trigger: CacheCheckTrigger) {
        // Fire-and-forget: the call returns at once, and the state changes later from the
        // coroutine.
        backgroundScope.launch { checkLatestPageNow(trigger) }
    }

    private suspend fun checkLatestPageNow(trigger: CacheCheckTrigger) {
        // The fetch lambda always requests page 1, the newest page. The event type then tells
        // whether fresh data, a failure or neither came back.
        val event = loader.refresh(feedbackId, trigger) { getRepliesUseCase(feedbackId, 1) }
        when (event) {
            is CacheFirstEvent.Updated -> updateState {
                withLatestPage(
                    it.copy(isLoading = false, errorMessage = null),
                    event.value,
                )
            }
            is CacheFirstEvent.Failed -> updateState {
                // On failure, content on screen is kept and only the spinner stops. An empty
                // screen shows the mapped FeedbackError text, or a fixed fallback text for any
                // other error.
                if (it.hasContent) {
                    it.copy(isLoading = false)
                } else {
                    val message = (event.error as? FeedbackError)
                        ?.toFriendlyMessage() ?: "加载失败，请稍后重试"
                    it.copy(isLoading = false, errorMessage = offlineAwareErrorText(message), isLoadingMore = false)
                }
            }
            else -> {
                // For any other event, a screen still loading falls back to the cached entry, or
                // simply stops loading. A screen not loading is left unchanged.
                val cached = loader.peek(feedbackId)
                updateState {
                    when {
                        !it.isLoading -> it
                        cached != null -> withLatestPage(it.copy(isLoading = false, errorMessage = null), cached)
                        else -> it.copy(isLoading = false)
                    }
                }
            }
        }
    }

    private fun loadCurrentUserAvatar() {
        backgroundScope.launch {
            // The avatar is set only on success; a failure leaves currentUserAvatar as it was.
            getUserProfileUseCase().onRight { profile ->
                updateState { it.copy(currentUserAvatar = profile.avatar) }
            }
        }
    }

    private fun loadOlderPage(page: Int) {
        backgroundScope.launch {
            getRepliesUseCase(feedbackId, page)
                .onRight { result ->
                    updateState {
                        // The reversed page goes after the current replies. distinctBy keeps the
                        // first copy, so a reply already shown keeps its place and version.
                        val olderReplies = result.replies.reversed()
                        it.copy(
                            originalFeedback = result.originalFeedback ?: it.originalFeedback,
                            replies = (it.replies + olderReplies).distinctBy { reply -> reply.id },
                            isLoadingMore = false,
                            isLoading = false,
                            errorMessage = null,
                            totalPages = result.totalPages,
                            pageIndex = page,
                        )
                    }
                }
                .onLeft { error ->
                    updateState { it.copy(isLoadingMore = false) }
                    // pageIndex is left unchanged on failure, so the next LoadMore asks for the
                    // same page again.
                    poseEffect(FeedbackDetailEffect.ShowMessage(error.toFriendlyMessage()))
                }
        }
    }

    private fun sendReply(content: String) {
        // Blank input returns without setting isSending or emitting any message.
        if (content.isBlank()) return

        updateState { it.copy(isSending = true) }
        backgroundScope.launch {
            replyUseCase(ReplyFeedbackInput(feedbackId = feedbackId, content = content))
                .onLeft { error ->
                    updateState { it.copy(isSending = false) }
                    poseEffect(FeedbackDetailEffect.ShowMessage(error.toFriendlyMessage()))
                }
                .onRight {
                    updateState { it.copy(isSending = false) }
                    // The refresh is awaited in this coroutine, so ScrollToLatest is posed only
                    // after the new replies are in state.
                    checkLatestPageNow(CacheCheckTrigger.Manual)
                    poseEffect(FeedbackDetailEffect.ScrollToLatest)
                }
        }
    }

    companion object {
        // Existing replies take their version from the latest page; replies not seen yet are added.
        internal fun mergeLatestPage(
            existing: List<FeedbackReply>,
            latest: List<FeedbackReply>,
        ): List<FeedbackReply> {
            // Membership is checked against the ids present before merging.
            val existingIds = existing.mapTo(mutableSetOf()) { it.id }
            val latestById = latest.associateBy { it.id }
            // associateBy keeps the last reply for a repeated id, so that version replaces the
            // local one.
            val updatedExisting = existing.map { local -> latestById[local.id] ?: local }
            // Only ids not already present are added; repeats within latest collapse to their
            // first occurrence.
            val prepended = latest
                .filter { it.id !in existingIds }
                .distinctBy { it.id }

            // Sorting by id length, then by id, both descending, orders numeric ids newest-first
            // without parsing them. For example, "98" and "100" come out as "100", "98", while a
            // plain string sort would give "98", "100".
            return (updatedExisting + prepended).sortedWith(
                compareByDescending<FeedbackReply> { it.id.length }.thenByDescending { it.id },
            )
        }
    }
}
