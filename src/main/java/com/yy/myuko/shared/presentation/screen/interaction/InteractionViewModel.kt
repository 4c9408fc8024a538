/*
 * Drives the reply-notification inbox. It loads reply notices through a cache-first loader and
 * turns each loader event into an InteractionUiState update. Click handlers either emit a one-shot
 * InteractionEffect or call the comment repository. Construction seeds the state from a
 * synchronous cache peek, then immediately starts a page-enter refresh; manual, foreground and
 * stale-bar refreshes all go through refresh. A successful or unchanged fetch clears the error and
 * stale flags and then marks the reply session read, while a failure keeps any visible list and
 * only flags it stale.
 */
package com.yy.myuko.shared.presentation.screen.interaction

import arrow.core.Either
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.core.ui.foundation.widgets.toast.GlobalToaster
import com.yy.myuko.core.ui.foundation.widgets.toast.failed
import com.yy.myuko.core.ui.foundation.widgets.toast.succeed
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.notification.error.NotificationError
import com.yy.myuko.shared.domain.notification.error.toFriendlyMessage
import com.yy.myuko.shared.domain.notification.model.MsgCenterData
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload
import com.yy.myuko.shared.domain.notification.usecase.GetMessagesUseCase
import com.yy.myuko.shared.domain.notification.usecase.MarkReadUseCase
import com.yy.myuko.shared.presentation.common.CacheFirstFrameReporter
import com.yy.myuko.shared.presentation.common.CacheFirstFrameSource
import com.yy.myuko.shared.presentation.screen.msg.MessagePageCache
import com.yy.myuko.shared.presentation.screen.msg.MsgSessionsCache
import com.yy.myuko.shared.presentation.screen.msg.markAllReadLocally
import com.yy.myuko.shared.presentation.screen.msg.markSessionReadLocally
import com.yy.myuko.shared.presentation.screen.msg.staleBarRefreshFailureTip
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 把 [replyCommentId] 对应消息的评论赞状态切到 [liked]，
 * 其余消息原样返回。**不改点赞数**。
 */
private fun withReplyCommentLiked(
    messages: List<Notice<NoticePayload.Reply>>,
    replyCommentId: String,
    liked: Boolean,
): List<Notice<NoticePayload.Reply>> =
    messages.map { notice ->
        val reply = notice.payload.replyComment
        // Notices with a null replyComment pass through unchanged. Every notice whose reply id
        // matches is updated, so duplicate entries for the same comment all flip together.
        if (reply != null && reply.id == replyCommentId) {
            notice.copy(payload = notice.payload.copy(replyComment = reply.copy(isLiked = liked)))
        } else {
            notice
        }
    }

/**
 * 消息中心「回复」页 ViewModel —— MVI（UDF），持有 [InteractionUiState] + 一次性 [InteractionEffect]。
 *
 * 只展示回复类通知（[NoticePayload.Reply]），其余类型在拉取时过滤掉。
 */
class InteractionViewModel : AbsMvvmViewModel<InteractionUiState, InteractionEffect>, KoinComponent {
    /**
     * Fixed in the constructor: either a non-loading state holding the cached list or the default
     * loading state.
     */
    override val initialState: InteractionUiState

    private val loader: CacheFirstLoader<List<Notice<NoticePayload.Reply>>>
    private val sessionsLoader: CacheFirstLoader<MsgCenterData>

    /**
     * 第一帧上报器（首屏性能进度）：首开命中缓存时报 cache，之后第一次网络结果只报一次。
     */
    private val firstFrameReporter: CacheFirstFrameReporter
    /**
     * Set by reportNetworkFrame on the first Updated, Unchanged or Failed event, so later
     * refreshes never report again.
     */
    private var networkFrameReported = false
    /**
     * Public entry point that wires in the shared reply page cache and the message-sessions
     * loader. The internal constructor lets both loaders be supplied directly.
     */
    constructor(firstFrameListener: ((String) -> Unit)? = null) : this(firstFrameListener, loader = MessagePageCache.reply, sessionsLoader = MsgSessionsCache.loader)

    internal constructor(
        firstFrameListener: ((String) -> Unit)?,
        loader: CacheFirstLoader<List<Notice<NoticePayload.Reply>>>,
        sessionsLoader: CacheFirstLoader<MsgCenterData>,
    ) : super() {
        this.loader = loader
        this.sessionsLoader = sessionsLoader
        // Created before the cache peek, because a cache hit reports through it in the branch
        // below.
        firstFrameReporter = CacheFirstFrameReporter("reply_inbox", firstFrameListener)
        // 首开同步 peek 命中非空缓存 → 直接以缓存作为首帧
        val cached = loader.peek()?.takeIf { it.isNotEmpty() }
        // Property initializers, including isShowingCache = false, run before this secondary
        // constructor body, so setting it true here is not overwritten. An empty cached list
        // counts as a miss and yields the default loading state.
        initialState = if (cached != null) {
            isShowingCache = true
            firstFrameReporter.report(CacheFirstFrameSource.Cache)
            InteractionUiState(isLoading = false, messages = cached)
        } else {
            InteractionUiState()
        }
        // Started from the constructor, so loading begins as soon as the view model exists. The
        // Failed branch relies on isShowingCache having already been set above.
        refresh(CacheCheckTrigger.PageEnter, false)
    }

    /**
     * 当前是否正在展示缓存快照。刷新失败时据此决定是否保留现有列表（只标记 stale），而不是落错误页。
     */
    private var isShowingCache = false

    private val getMessagesUseCase: GetMessagesUseCase by inject()
    private val markReadUseCase: MarkReadUseCase by inject()
    private val commentRepository: CommentRepository by inject()

    /**
     * Both generations are read before the network call and passed as expectedOwnerGeneration, so
     * the local read marks are tied to the loader owners seen when the request started. A Left
     * result changes nothing locally.
     */
    private suspend fun markRead() {
        val myGeneration = loader.currentOwner()
        val mySessionsGeneration = sessionsLoader.currentOwner()
        when (val r = markReadUseCase.markSession("reply")) {
            is Either.Right -> {
                markAllReadLocally(loader, expectedOwnerGeneration = myGeneration)
                markSessionReadLocally(sessionsLoader, expectedOwnerGeneration = mySessionsGeneration, sessionName = "reply")
            }
            is Either.Left -> { /* 标已读失败不影响内容展示，静默 */ }
        }
    }

    /** `"5:2"` → 5。无法解析时按第 1 集兜底。 */
    private fun parseEpisodeNumber(label: String): Int {
        // Takes the first run of digits: "5:2" gives 5 and "第3集" gives 3. If there are no digits,
        // or the run is too long for Int so toIntOrNull returns null, the result is 1.
        val digits = Regex("\\d+").find(label)?.value
        return digits?.toIntOrNull() ?: 1
    }

    /**
     * 统一刷新编排：经 [loader] 拉取回复列表，按返回的 [CacheFirstEvent] 更新状态，
     * 成功后标记「回复」会话为已读。
     */
    private fun refresh(trigger: CacheCheckTrigger, fromStaleBar: Boolean) {
        // Each call launches its own coroutine, so overlapping refreshes each apply their own
        // event to the state in the order they complete.
        backgroundScope.launch {
            val event = loader.refresh(trigger = trigger) {
                // Non-reply payloads are dropped before the cast, so every element cast below has
                // a Reply payload. A Left from the use case is returned unchanged.
                when (val r = getMessagesUseCase("reply")) {
                    is Either.Right -> Either.Right(
                        r.value.messages.filter { it.payload is NoticePayload.Reply }.map {
                            @Suppress("UNCHECKED_CAST")
                            it as Notice<NoticePayload.Reply>
                        },
                    )
                    is Either.Left -> r
                }
            }
            if (event is CacheFirstEvent.Updated) {
                // 拿到新数据 → 合并进列表并标已读。
                isShowingCache = false
                reportNetworkFrame(CacheFirstFrameSource.Network)
                // Existing messages are merged with the fetched list, keyed by notice id, rather
                // than replaced. The error and stale flags are cleared before markRead runs.
                updateState { copy(isLoading = false, errorMessage = null, isStale = false, messages = mergeById(messages, event.value) { it.id }) }
                markRead()
            } else if (event == CacheFirstEvent.Unchanged) {
                // 数据无变化 → 列表为空时用缓存补上，不动已有列表。
                isShowingCache = false
                reportNetworkFrame(CacheFirstFrameSource.Network)
                // Peeked after the Unchanged event. A null peek leaves an empty list, and a
                // non-empty current list is kept as it is.
                val peeked = loader.peek()
                updateState {
                    copy(
                        isLoading = false,
                        errorMessage = null,
                        messages = if (messages.isEmpty()) peeked ?: emptyList() else messages,
                        isStale = false,
                    )
                }
                markRead()
            } else if (event is CacheFirstEvent.Failed) {
                // Errors that are not a NotificationError are wrapped as NetworkFailed carrying
                // their toString text, so both branches below can use the NotificationError
                // message helpers.
                val err = event.error as? NotificationError ?: NotificationError.NetworkFailed(event.error.toString())
                // A failure also counts as the first network frame, so a later success is not
                // reported.
                reportNetworkFrame(CacheFirstFrameSource.Failed)
                if (isShowingCache || state.value.messages.isNotEmpty()) {
                    // 已有可展示内容 → 仅结束 loading 并标记 stale；
                    // 只有从 stale 横条显式刷新时才弹失败 toast（文案区分当前是否联网）。
                    updateState { copy(isLoading = false, isStale = true) }
                    if (fromStaleBar) {
                        // The network monitor is looked up optionally. If none is registered, or
                        // it yields no value, isNetworkAvailable defaults to true.
                        GlobalToaster.failed(staleBarRefreshFailureTip(err, isNetworkAvailable = getKoin().getOrNull<DownloadNetworkMonitor>()?.isOnline?.value ?: true))
                    }
                } else {
                    // 无可显示数据 → 展示错误信息。
                    updateState {
                        // Messages stay empty here, so showLoadError becomes true; isStale is left
                        // as it was.
                        copy(
                            isLoading = false,
                            errorMessage = offlineAwareErrorText(err.toFriendlyMessage()),
                        )
                    }
                }
            } else {
                // 其他事件：仍在 loading 时用缓存内容收尾。
                val peeked = loader.peek()
                // Any other event only finishes an ongoing load, using the peeked cache or an
                // empty list. If loading has already ended, the state is returned unchanged.
                updateState { if (isLoading) copy(isLoading = false, messages = peeked ?: emptyList()) else this }
            }
        }
    }

    // ---------- 第一帧（首屏性能进度），只报一次 ----------

    /**
     * 上报第一次网络结果（成功或失败）。幂等，只报一次。
     */
    private fun reportNetworkFrame(source: CacheFirstFrameSource) {
        if (networkFrameReported) return
        networkFrameReported = true
        firstFrameReporter.report(source)
    }

    // ---------- 点击处理（事件 → Effect / 直接变更）----------

    /**
     * 反推目标评论坐标：视频 id 为空则无目标；评论 id 优先取 `payload.replyComment.id`，
     * 为空时退回 `payload.myComment.id`，两者都为空则无目标。
     */
    private fun resolveTarget(notice: Notice<NoticePayload.Reply>): Pair<String, String>? {
        // Example: video "v1" with an empty replyComment id and myComment id "c9" yields ("v1",
        // "c9"). An empty video id yields null whatever the comment ids are.
        val vid = notice.payload.video.id.takeIf { it.isNotEmpty() } ?: return null
        val replyId = notice.payload.replyComment?.id?.takeIf { it.isNotEmpty() }
        if (replyId != null) return vid to replyId
        val cid = notice.payload.myComment.id.takeIf { it.isNotEmpty() } ?: return null
        return vid to cid
    }

    fun onCommentClick(notice: Notice<NoticePayload.Reply>) {
        // When there is no target, the click is ignored without any toast.
        val (vid, cid) = resolveTarget(notice) ?: return
        poseEffect(InteractionEffect.OpenComment(vid, cid))
    }

    /**
     * 点赞「回复」通知里对方的那条评论。
     *
     * `replyComment` 为空 → 该评论已被删除，给 toast、不调接口。
     * 成功后按返回的 voteStatus 更新列表；失败由 [GlobalToaster.failed] 提示。
     */
    fun onLikeClick(notice: Notice<NoticePayload.Reply>) {
        // An empty reply id is treated the same as a null replyComment: a toast is shown and no
        // request is made.
        val targetId = notice.payload.replyComment?.id?.takeIf { it.isNotEmpty() } ?: run {
            GlobalToaster.failed("这条评论已删除")
            return
        }
        backgroundScope.launch {
            // Read before the request, so a slow response is checked against the owner at click
            // time rather than at completion.
            val myGeneration = loader.currentOwner()
            // On success the visible state is updated first, then the loader cache, but only if a
            // generation was read and a cache exists. Any voteStatus other than 1 marks the
            // comment as unliked. On failure neither the state nor the cache changes.
            commentRepository.likeComment(targetId).fold(
                ifLeft = {
                    GlobalToaster.failed("点赞失败，请重试")
                },
                ifRight = {
                    val liked = it.voteStatus == 1 // voteStatus == 1 表示已点赞
                    updateState { copy(messages = withReplyCommentLiked(messages, targetId, liked)) }
                    // 同步写入 loader 缓存（仅当 owner 未变且已有缓存）。
                    if (myGeneration != null && loader.peek() != null) loader.updateLocalIfOwner(myGeneration) { it?.let { list -> withReplyCommentLiked(list, targetId, liked) } }
                },
            )
        }
    }

    /**
     * 回复某条通知 → 设置 `replyingTo`，驱动浮层输入框。
     *
     * `replyComment` 为空 → 该评论已被删除，给 toast、不弹浮层。
     */
    fun onReplyClick(notice: Notice<NoticePayload.Reply>) {
        // Only the presence of a reply id is checked here; its value is not used.
        notice.payload.replyComment?.id?.takeIf { it.isNotEmpty() } ?: run {
            GlobalToaster.failed("这条评论已删除")
            return
        }
        updateState { copy(replyingTo = notice) }
    }

    /**
     * 关闭回复浮层（取消）。
     */
    fun onReplyDismiss() {
        // Clears only the target; InteractionUiState holds no typed text.
        updateState { copy(replyingTo = null) }
    }

    /**
     * 提交回复。在 VM 校验（非空可发）、关浮层，再调用 Repository 发送。
     */
    fun onReplySubmit(content: String) {
        // Without a current target, for example after the overlay was dismissed, the submit is
        // ignored silently.
        val target = state.value.replyingTo ?: return
        val commentContent = content.trim()
        // Whitespace-only input is rejected, and the trimmed text is what gets sent.
        if (commentContent.isEmpty()) {
            GlobalToaster.failed("回复内容不能为空")
            return
        }
        val vid = target.payload.video.id
        val targetCommentId = target.payload.replyComment?.id.orEmpty()
        // These failures return before replyingTo is cleared, so the overlay stays open.
        if (vid.isEmpty() || targetCommentId.isEmpty()) {
            GlobalToaster.failed("操作失败，请刷新重试")
            return
        }
        // Falls back to the target comment id when the notice has no id for my comment.
        val pId = target.payload.myComment.id.ifEmpty { targetCommentId }
        // Uses the first actor's id, or "0" when there are no actors or that id is empty.
        val targetUserId = target.payload.actors.firstOrNull()?.id.orEmpty()
            .ifEmpty { "0" }
        // 集号从 payload.video.episodeLabel 提取（"5:2" → 5）。
        val episodeNumber = parseEpisodeNumber(target.payload.video.episodeLabel)
        // The overlay closes before the request. A failed send only shows a toast and does not
        // restore the target.
        updateState { copy(replyingTo = null) }
        backgroundScope.launch {
            commentRepository.createComment(
                vid,
                episodeNumber,
                commentContent,
                targetCommentId,
                pId,
                targetUserId,
                targetCommentId,
            ).fold(
                ifLeft = {
                    GlobalToaster.failed("发送失败，请稍后重试")
                },
                ifRight = {
                    GlobalToaster.succeed("已回复")
                },
            )
        }
    }

    /** 视频名点击 → `OpenVideo(vid)` 让 UI 层跳视频详情页。 */
    fun onVideoClick(notice: Notice<NoticePayload.Reply>) {
        // An empty video id emits nothing.
        val vid = notice.payload.video.id.takeIf { it.isNotEmpty() } ?: return
        poseEffect(InteractionEffect.OpenVideo(vid))
    }

    /**
     * 显式刷新（重试按钮 / 下拉 / Tab 再点）。
     */
    fun load() { refresh(CacheCheckTrigger.Manual, fromStaleBar = false) }

    /** App 回到前台时刷新。 */
    fun onAppForeground() { refresh(CacheCheckTrigger.Foreground, fromStaleBar = false) }

    /**
     * stale 横条「重试」显式入口 —— 同 [load]，但失败时会弹 toast 提示。
     */
    fun refreshFromStaleBar() = refresh(CacheCheckTrigger.Manual, fromStaleBar = true)
}
